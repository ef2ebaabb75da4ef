package net.melmetia.nevvon

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Test
    fun newUserIsRoutedToLogin() {
        Backend.stub
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        runSplashAnimation()
        val login = follow(splash, LoginActivity::class.java)
        assertNotNull(login.findViewById<View>(R.id.login_button))
        assertEquals(View.GONE, login.findViewById<View>(R.id.back_to_login).visibility)
    }

    @Test
    fun storedTokenGoesToMain() {
        signedIn(newUser())
        startMain()
    }
}
