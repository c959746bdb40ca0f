package nz.torviro.app

/**
 * Gives (mine, rest). For example, 7 queued with 3 for the current ops gives (3, 4).
 */
fun countOps(app: SarApp): Pair<Int, Int> {
    Outbox.refresh(app)
    if (Outbox.waiting.value > 0) Outbox.sendAll(app)
    val mine = app.queue.countFor(OpsRef.current(app.prefs))
    val total = app.queue.count()
    return mine to (total - mine)
}
