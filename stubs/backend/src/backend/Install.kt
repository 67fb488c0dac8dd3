package backend

/** Every part of the stand-in registers its endpoints and console commands here. */
internal fun Backend.installAll() {
    installAccounts()
    installRecharge()
    installPenalties()
    installSocial()
    installTodos()
    installMall()
    installBadges()
    installShare()
    installStats()
    installActivities()
    installFeedback()
    installAppVersion()
    installStudyRooms()
    installTeams()
    installFocus()
}
