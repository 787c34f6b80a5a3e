/*
 * Checks that the application's lifeCycle reports the resumed activity in front, the later one
 * when two are open, and null once none is in front.
 */
package com.ixrevia.hibackup.application

import android.app.Activity
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HSApplicationTest {
    @Test
    fun lifeCycleKnowsTheActivityInFront() {
        val lifeCycle = HSApplication.getInstance().lifeCycle
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        assertSame(first.get(), lifeCycle.topActivity)
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.pause().stop()
        assertSame(second.get(), lifeCycle.topActivity)
        second.pause().stop().destroy()
        // first was only stopped, not destroyed, yet the result is null, so a stopped activity
        // does not count as in front.
        assertNull(lifeCycle.topActivity)
    }
}
