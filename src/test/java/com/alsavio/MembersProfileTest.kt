/*
 * Exercises the members tab, the own-profile screen and the preferences screen end to end against
 * the test backend. Most profile tests go through profile(), which signs in, opens My account from
 * the avatar popup and by default switches to edit mode; type() then fills fields and save()
 * presses save and waits for the resulting dialog message. Results are checked both on screen and
 * in the backend's stored record for user 7, through sent() for requests and findUser for the
 * data. The settings test instead starts from the splash screen and reads shared preferences
 * directly.
 */
package com.alsavio

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import app.dialogs.CustomDialog
import app.meeting.UserProfile
import app.resources.ViewIds
import com.alsavio.LB_Activities.LB_Activity_Login
import com.alsavio.LB_Activities.LB_Preferences_Activity
import com.alsavio.LB_Activities.LB_Splash_Activity
import com.alsavio.LB_Activities.ProfileActivity
import com.alsavio.LB_Objects.LBApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The group's members, my profile (fields, password, picture, recovery codes) and the settings. */
@RunWith(RobolectricTestRunner::class)
class MembersProfileTest {
    private val host = AppHost()

    @After
    fun tearDown() = host.close()

    /**
     * Requests with this method whose path ends with the given suffix, in the order the backend
     * received them.
     */
    private fun sent(method: String, end: String) = host.backend.received().filter { it.method == method && it.path.endsWith(end) }

    private fun type(activity: Activity, id: Int, text: String) {
        // Setting text directly still fires the field's text watchers, which the password checks
        // rely on.
        activity.findViewById<TextView>(id).text = text
    }

    /**
     * Depth-first: the view itself if it is a ListView, else the first ListView found among its
     * descendants, else null.
     */
    private fun findList(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findList(g.getChildAt(it)) } }

    private fun clickRow(list: AdapterView<*>, label: String) {
        // Matches each adapter item's toString against the label; first() throws if no row
        // matches, which fails the test.
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        // The row view is built fresh with getView, so the click works even when popup rows are
        // not laid out as children.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
    }

    /** Signs in and opens My account from the avatar menu, in edit mode when asked. */
    private fun profile(edit: Boolean = true): ProfileActivity {
        val tabs = host.signedIn()
        tabs.findViewById<View>(ViewIds.avatarImageView).performClick()
        // The avatar menu is a popup window whose content holds the list; the row is picked by the
        // localized My account label.
        clickRow(findList(shadowOf(tabs.application).latestPopupWindow.contentView)!!, tabs.getString(R.string.MY_ACCOUNT_TITLE))
        val profile = host.follow(tabs) as ProfileActivity
        if (edit) profile.findViewById<View>(R.id.editProfileEditButton).performClick()
        return profile
    }

    /**
     * Returns whether a dialog with this message appeared, so callers can assert success or a
     * specific refusal.
     */
    private fun save(profile: Activity, message: Int): Boolean {
        profile.findViewById<View>(R.id.editProfileSaveButton).performClick()
        return host.waitUntil { host.dialogTexts().contains(profile.getString(message)) }
    }

    /**
     * The new password goes into the first two fields and the current one into
     * newPasswordConfirmEditText; the tests below show that third field is compared with the
     * stored password.
     */
    private fun typePasswords(profile: Activity, new: String, current: String) {
        type(profile, R.id.firstPasswordEditText, new)
        type(profile, R.id.newPasswordEditText, new)
        type(profile, R.id.newPasswordConfirmEditText, current)
    }

    @Test
    fun membersTabListsTheGroupAndOpensACard() {
        val users = host.backend.data().getJSONArray("users")
        // Counts users in group 12 by text search on the serialized groups array; the quotes make
        // ["12","15"] count while ["120"] does not.
        val members = (0 until users.length()).count { users.getJSONObject(it).getJSONArray("groups").toString().contains("\"12\"") }
        val tabs = host.signedIn()
        // The members header reads the count, a space, then the MEMBERS string.
        assertTrue(host.waitUntil { host.texts(tabs).contains("$members " + tabs.getString(R.string.MEMBERS)) })
        tabs.findViewById<View>(R.id.member_relative_layout).performClick()
        host.settle(300)
        val list = tabs.findViewById<ListView>(R.id.member_list_view)
        assertEquals(members, list.adapter.count)
        // Bruno is found by display name, so the test does not depend on list order.
        val bruno = (0 until list.count).first { (list.adapter.getItem(it) as UserProfile).getDisplayName() == "Bruno Keller" }
        list.performItemClick(list.adapter.getView(bruno, null, list), bruno, bruno.toLong())
        host.settle(300)
        assertTrue(host.texts(tabs).containsAll(listOf("Treasurer", "Keller & Partners", "Accountant", "Keeps the foundation's accounts.")))
        val memberOf = tabs.findViewById<ViewGroup>(R.id.member_of_linear_layout)
        // His card lists the groups he belongs to; only Board of Directors is expected.
        assertEquals(listOf("Board of Directors"),
            (0 until memberOf.childCount).map { memberOf.getChildAt(it).findViewById<TextView>(R.id.group_title_text_view).text.toString() })
    }

    @Test
    fun editedProfileFieldsAreSaved() {
        val profile = profile()
        assertTrue(host.texts(profile).containsAll(listOf("Chair of the board", "Alsavio Foundation", "Economist")))
        type(profile, R.id.profileOrganizationEditText, "Alsavio Trust")
        type(profile, R.id.lastNameEditText, "Martin-Roy")
        assertTrue(save(profile, R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS))
        val put = sent("PUT", "api/app_service/user/7").last().body
        // The PUT carries the organization in the nested und/value form and no password field,
        // since none was typed; the body doubles as the failure message.
        assertTrue(put, put.contains("\"field_profile_organization\":{\"und\":[{\"value\":\"Alsavio Trust\"}]}") && !put.contains("pass"))
        val alice = host.backend.findUser("7")
        assertEquals("Alsavio Trust" to "Martin-Roy", alice.getString("organization") to alice.getString("lastname"))
        // The shown full name follows the new last name.
        assertTrue(host.texts(profile).contains("Alice Martin-Roy"))
    }

    @Test
    fun passwordChangeSetsTheNewPassword() {
        val profile = profile()
        typePasswords(profile, "Board-2027!", "board-2026")
        assertTrue(save(profile, R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS))
        assertEquals("Board-2027!", host.backend.findUser("7").getString("password"))
    }

    @Test
    fun wrongCurrentPasswordIsRefused() {
        val profile = profile()
        typePasswords(profile, "Board-2027!", "not-mine")
        // The third field's "not-mine" differs from the stored password, so the save is refused
        // with this message and the password stays as it was.
        assertTrue(save(profile, R.string.WRONG_DOCUMENT_PASSWORD))
        assertEquals("board-2026", host.backend.findUser("7").getString("password"))
    }

    @Test
    fun confirmationDifferingInCaseIsRefused() {
        val profile = profile()
        type(profile, R.id.firstPasswordEditText, "Board-2027!")
        type(profile, R.id.newPasswordEditText, "board-2027!")
        type(profile, R.id.newPasswordConfirmEditText, "board-2026")
        val button = profile.findViewById<View>(R.id.editProfileSaveButton)
        // The two new passwords differ only in case; save is tried only when the button is usable,
        // and the last assertion requires it to be disabled.
        if (button.isShown && button.isEnabled) save(profile, R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS)
        assertEquals("board-2026", host.backend.findUser("7").getString("password"))
        assertFalse(button.isEnabled)
    }

    @Test
    fun weakNewPasswordLightsOneRedBar() {
        val profile = profile()
        type(profile, R.id.firstPasswordEditText, "abc")
        // The strength bars are read through their background colors; the cast fails if a bar's
        // background is not a plain ColorDrawable.
        val bars = listOf(R.id.new_password_intensity_1_image_view, R.id.new_password_intensity_2_image_view)
            .map { (profile.findViewById<View>(it).background as ColorDrawable).color }
        // "abc" lights the first bar red and leaves the second grey.
        assertEquals(listOf(profile.getColor(R.color.passwordIntensityThreeRed), profile.getColor(R.color.passwordIntensityZeroGrey)), bars)
    }

    @Test
    fun cameraPictureIsUploadedAndCanBeDeleted() {
        val profile = profile()
        profile.findViewById<View>(R.id.photoEditButton).performClick()
        // The photo menu is a list popup; its Camera row starts the capture activity for a result.
        clickRow(shadowOf(profile.application).latestListPopupWindow!!.listView!!, profile.getString(R.string.CAMERA))
        val camera = shadowOf(profile).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val photo = Bitmap.createBitmap(120, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        // The result carries a bitmap in the "data" extra, the way a camera capture returns its
        // thumbnail.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", photo))
        assertTrue(save(profile, R.string.ACCOUNT_INFORMATIONS_CHANGED_SUCCESS))
        // Exactly one picture upload must be sent, with the image base64-encoded under
        // base64_image.
        assertTrue(sent("PUT", "user_picture/7").single().body.contains("\"base64_image\":\"iVBOR"))
        assertTrue(host.backend.findUser("7").has("picture_base64"))

        // Edit mode is entered again before the photo menu is reopened, this time to delete the
        // picture.
        profile.findViewById<View>(R.id.editProfileEditButton).performClick()
        profile.findViewById<View>(R.id.photoEditButton).performClick()
        clickRow(shadowOf(profile.application).latestListPopupWindow!!.listView!!, profile.getString(R.string.DELETE_PROFILE_PICTURE))
        // Deletion must both send the DELETE and show the SUCCESS dialog; the two are awaited
        // together.
        assertTrue(host.waitUntil { sent("DELETE", "user_picture/7").isNotEmpty() && host.dialogTexts().contains(profile.getString(R.string.SUCCESS)) })
        assertFalse(host.backend.findUser("7").has("picture_base64"))
    }

    @Test
    fun recoveryCodesAreShownForMyPassword() {
        // Recovery codes are reached from the read-only profile, so edit mode stays off.
        val profile = profile(edit = false)
        profile.findViewById<View>(R.id.id_active_help_sos_button).performClick()
        host.settle(300)
        val dialog = ShadowDialog.getLatestDialog() as CustomDialog
        // The dialog asks for the account password before it shows any code.
        dialog.findViewById<TextView>(R.id.send_user_password_edit_text).text = "board-2026"
        dialog.yesButton.performClick()
        assertTrue(host.waitUntil { host.dialogTexts().contains(profile.getString(R.string.TFA_RECOVERY_CODES_HELPER)) })
        val codes = host.backend.findUser("7").getJSONArray("recovery_codes")
        // One dialog text must contain both the first and the eighth stored code; getString(7)
        // also requires the backend to hold at least eight codes.
        assertTrue(host.dialogTexts().any { it.contains(codes.getString(0)) && it.contains(codes.getString(7)) })
    }

    @Test
    fun settingsAreSavedAndReadBack() {
        // Granted beforehand, so toggling notifications does not wait on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val login = host.follow(host.launch(LB_Splash_Activity::class.java)) as LB_Activity_Login
        login.findViewById<View>(ViewIds.settingsButton).performClick()
        val settings = host.follow(login) as LB_Preferences_Activity
        val app = LBApplication.getApplication(settings)!!
        assertFalse(app.isAutoSyncAllowed)
        // Each row click toggles its setting; the last check box is then clicked directly.
        for (id in listOf(R.id.notifications_relative_layout, R.id.preference_activate_auto_sync_relative_layout,
                R.id.preference_sync_archives_relative_layout, R.id.preference_automatic_log_out)) {
            settings.findViewById<View>(id).performClick()
        }
        settings.findViewById<View>(ViewIds.saveLastUsedGroupCheckboxId).performClick()
        assertTrue(app.isAutoSyncAllowed)
        // After this click the application's auto-sync flag reads false again, as asserted below.
        settings.findViewById<View>(R.id.preference_sync_over_cellular_relative_layout).performClick()
        val keys = listOf("enableNotifications", "syncOfflineDataAutomaticallyActivated", "syncArchivedMeetingForOffline",
            "syncDataOverCellularActivated", "userChoiceAutomaticLogOut", "saveLastUsedGroup")
        val prefs = settings.getSharedPreferences("lbSharedPreferencesFileTag", Context.MODE_PRIVATE)
        val expected = listOf(false, true, false, false, true, false)
        // A missing key defaults to true here, so every expected false must actually have been
        // written; an unsaved saveLastUsedGroup would read true and fail.
        assertEquals(expected, keys.map { prefs.getBoolean(it, !prefs.contains(it)) })
        assertFalse(app.isAutoSyncAllowed)
        settings.finish()
        login.findViewById<View>(ViewIds.settingsButton).performClick()
        // Reopening the settings must show the saved values in the check boxes, in the same order
        // as the keys.
        val again = host.follow(login) as LB_Preferences_Activity
        assertEquals(expected, listOf(ViewIds.notificationsCheckboxId, ViewIds.autoSyncCheckboxId, ViewIds.syncArchivedMeetingCheckboxId,
            ViewIds.syncOverCellularCheckboxId, ViewIds.autoLogOutCheckboxId, ViewIds.saveLastUsedGroupCheckboxId)
            .map { again.findViewById<CheckBox>(it).isChecked })
    }
}
