package com.zalnotec.kyy_umeng_share

import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class KyyFileProviderTest {
    @Test
    fun localFilesGetContentUrisUnderTheAppsAuthority() {
        val app = RuntimeEnvironment.getApplication()
        val authority = app.packageName + ".fileprovider"
        assertEquals(KyyFileProvider::class.java.name, app.packageManager.resolveContentProvider(authority, 0)!!.name)
        assertEquals("paths", app.resources.getXml(R.xml.filepaths).run { next(); next(); name })

        val file = File(app.filesDir, "notes/a.txt").apply { parentFile!!.mkdirs(); writeText("shared") }
        val uri = FileProvider.getUriForFile(app, authority, file)
        assertEquals("content://$authority/files/notes/a.txt", uri.toString())
        assertEquals("shared", app.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
