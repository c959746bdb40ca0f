/*
 * Asks app.api.pairStatus about the login, sending LoginCodes.check of the secret.
 */
package nz.torviro.app

internal suspend fun pairStatusCheck(app: SarApp, account: CodeAccount) =
    app.api.pairStatus(account.login, LoginCodes.check(account.secret))
