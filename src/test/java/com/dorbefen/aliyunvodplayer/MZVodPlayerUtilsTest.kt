/*
 * Checks that MZVodPlayerUtils, pointed at the licence server, turns its refusal into false from
 * checkAuth, with either few or full options, and into an answer with status false and the
 * server's message from getSts.
 */
package com.dorbefen.aliyunvodplayer

import com.alibaba.fastjson.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MZVodPlayerUtilsTest {
    @Test
    fun licenceServerAnswersAreParsedAndItsRefusalKept() {
        licenceServer()
        val utils = MZVodPlayerUtils.getInstance()
        assertFalse(utils.checkAuth("/app/vodplayer/auth", JSONObject(mapOf("accessId" to "acc-1"))))
        assertEquals(false, utils.checkAuth("/app/vodplayer/auth",
            JSONObject(mapOf("accessId" to "acc-1", "packageName" to "p", "module" to "vodplayer"))))
        val sts = utils.getSts("/app/vodplayer/sts")
        assertEquals(false, sts["status"])
        // The message repeats the requested path with info=null appended.
        assertEquals("no licence for /app/vodplayer/sts?info=null", sts["msg"])
    }
}
