/*
 * The app's first screen as a person sees it: MainActivity started against the stand-in server
 * shows the login screen, saved as target/start-screen.png (the README's start command runs this
 * class alone).
 */
package com.selvevik.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenshotTest : AppTestBase() {
    @Test fun startShowsLoginAndSavesPng() {
        val root = startApp().get().window.decorView
        waitForText("Log in")
        waitForText("Register")
        shadowOf(Looper.getMainLooper()).idle()
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target").mkdirs()
        File("target/start-screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("start screen ${root.width}x${root.height} -> target/start-screen.png")
    }
}
