package backend

/**
 * The one stand-in backend of a test JVM. AppTestRunner keeps the package `backend` out of
 * Robolectric's sandboxes, so every test class sees this same instance; the app reads its URL from
 * the system property before NetworkModule is first used.
 */
object TestServer {
    val backend: Backend by lazy {
        Backend().also { System.setProperty("backend.baseUrl", it.start()) }
    }

    /** Billing stand-in switch, for tests only: true makes recharges and VIP gifts paid. */
    var paid: Boolean
        get() = backend.state.paymentsSucceed
        set(value) { backend.state.paymentsSucceed = value }
}
