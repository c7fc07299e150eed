package fi.jalriria.localdating

/**
 * The register wizard. It opens on the first card without a stored answer; finishing the last card
 * queues the registration (RegisterWorker, tagged "register"), which moves MainActivity on to its
 * registering screen.
 */
class RegisterFragment : UserDetailsFragment() {
    override fun getStartPage(): Int? = null

    override fun onWizardFinished() {
        // Past the register screen: the queued work now selects the registering screen.
        (activity as MainActivity?)?.loginState = MainActivity.LoginState.LOGIN_SUCCEEDED
        RegisterWorker.enqueue()
    }
}
