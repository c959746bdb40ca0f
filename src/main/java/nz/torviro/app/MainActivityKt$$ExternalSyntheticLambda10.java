package nz.torviro.app;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

/**
 * Zero-argument callback that keeps a coroutine scope, a callback, the app and five state holders,
 * so it can run later from the UI.
 */
public final class MainActivityKt$$ExternalSyntheticLambda10 implements Function0 {
    public final CoroutineScope f$0;
    public final MutableState f$1;
    public final MutableState f$2;
    public final Function0 f$3;
    public final SarApp f$4;
    public final MutableState f$5;
    public final MutableState f$6;
    public final MutableState f$7;

    public MainActivityKt$$ExternalSyntheticLambda10(CoroutineScope coroutineScope, MutableState mutableState, MutableState mutableState2, Function0 function0, SarApp sarApp, MutableState mutableState3, MutableState mutableState4, MutableState mutableState5) {
        this.f$0 = coroutineScope;
        this.f$1 = mutableState;
        this.f$2 = mutableState2;
        this.f$3 = function0;
        this.f$4 = sarApp;
        this.f$5 = mutableState3;
        this.f$6 = mutableState4;
        this.f$7 = mutableState5;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // The five state holders are untyped, so swapping fields or constructor arguments still
        // compiles but hands the wrong state to the target.
        return MainActivityKt.$r8$lambda$9AUFYS6GxBs0fB8RLd1cT_qUBgA(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7);
    }
}
