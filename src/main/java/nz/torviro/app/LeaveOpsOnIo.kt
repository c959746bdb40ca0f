/*
 * Asks the server, through app.api, to leave the current operation.
 */
package nz.torviro.app

private suspend fun leaveOpsOnIo(app: SarApp) {
    app.api.leaveOps()
}
