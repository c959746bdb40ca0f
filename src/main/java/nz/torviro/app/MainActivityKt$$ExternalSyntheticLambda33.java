package nz.torviro.app;

import androidx.compose.runtime.MutableState;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

import org.json.JSONObject;

/**
 * Zero-argument callback that keeps a scope, a callback, the app, a string, a JSON object and one
 * state holder for a later call.
 */
public final class MainActivityKt$$ExternalSyntheticLambda33 implements Function0 {
    public final CoroutineScope f$0;
    public final Function0 f$1;
    public final SarApp f$2;
    public final String f$3;
    public final JSONObject f$4;
    public final MutableState f$5;

    public MainActivityKt$$ExternalSyntheticLambda33(CoroutineScope coroutineScope, Function0 function0, SarApp sarApp, String str, JSONObject jSONObject, MutableState mutableState) {
        this.f$0 = coroutineScope;
        this.f$1 = function0;
        this.f$2 = sarApp;
        this.f$3 = str;
        this.f$4 = jSONObject;
        this.f$5 = mutableState;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        // Arguments are positional; the String must stay fourth and the JSONObject fifth.
        return MainActivityKt.$r8$lambda$odlSkzqvUYJFgRPbTyXGICudr6g(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
