package com.alsavio.LB_Objects

import android.content.Context
import app.meeting.UserProfile
import app.session.UserRepository

/**
 * The signed-in user: the login state, the user's profile and the credentials of this login.
 */
class UserSession {

    enum class LoginStatus {
        LoggedOut,
        LoggedOnline,
        LoggedOffline
    }

    var loginStatus = LoginStatus.LoggedOut

    var loggedUser: UserProfile? = null

    var username: String? = null
    var password: String? = null
    var userId: String? = null
    var userEmail: String? = null

    /** The logged user; when the session has none yet, the one the local user store holds. */
    fun getOrLoadUser(context: Context): UserProfile {
        return loggedUser ?: UserRepository(context).getCurrentUser().also { loggedUser = it }
    }

    /** Forgets the user and the credentials, which logs the session out. */
    fun clearSession() {
        loginStatus = LoginStatus.LoggedOut
        loggedUser = null
        username = null
        password = null
        userId = null
        userEmail = null
    }
}
