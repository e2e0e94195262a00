package com.caltevio.speaker.ui

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.caltevio.speaker.AppTestRunner
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class HistDebugTest {
    @Test
    fun dbg() {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        val f = File(ctx.cacheDir, "x.csv")
        try {
            ctx.contentResolver.openOutputStream(Uri.fromFile(f), "wt")!!.use { it.write("abc".toByteArray()) }
            println("DBG ok " + f.length())
        } catch (e: Throwable) { println("DBG fail"); e.printStackTrace(System.out) }
    }
}
