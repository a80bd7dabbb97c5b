/*
 * Robolectric UI tests of the library list and of choosing and uploading a file. LibraryTest seeds
 * jobs through AppRule's direct upload and then checks their order, what opening a finished or an
 * unfinished job shows, deletion from both screen and server, and the quota line. PickerFiles is a
 * read-only ContentProvider under the authority test.files that serves files from a temp folder.
 * UploadTest registers it, answers the screen's ACTION_OPEN_DOCUMENT request with one of its Uris,
 * ticks the only toggle so Upload becomes enabled, and follows processing to the tutorial, a
 * decode failure or the paywall.
 */
package com.obletec.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.io.path.createTempDirectory

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule val app = AppRule()

    @Test fun listsNewestFirstOpensDoneAndUnfinishedJobsAndDeletes() {
        app.uploadDirect("Older song")
        app.uploadDirect("Newer song", finish = false)
        // The jobs were created through the API client and not the screen, so leaving and
        // reopening Library makes it load them.
        app.click("Account"); app.click("Library")   // the library loads again when shown
        app.waitForText("Newer song")
        // Compares top edges within the root: a smaller top means the node sits higher on screen.
        val top = { t: String -> app.compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Newer song") < top("Older song"))
        // Only the unfinished job shows as Queued; the finished one shows its summary line
        // instead.
        app.compose.onNodeWithText("Queued").assertExists()
        app.compose.onNodeWithText("120 BPM · strum · standard").assertExists()

        app.click("Older song")
        app.waitForText("Tune to song")
        app.back()
        app.click("Newer song")
        // An unfinished job opens a progress screen instead of the tutorial.
        app.waitForText("Fetching your upload")
        app.click("Back to library")

        // The delete icon's description carries the song title, which picks the row.
        app.clickIcon("Delete Older song")
        app.click("Delete")
        app.waitFor { app.compose.onAllNodes(androidx.compose.ui.test.hasText("Older song")).fetchSemanticsNodes().isEmpty() }
        // The deletion must also reach the server, not just the list on screen.
        assertEquals(listOf("Newer song"), runBlocking { app.container.api.listJobs().jobs.map { it.title } })
    }

    @Test fun quotaLineOpensPaywall() {
        app.click("0 of 3 songs used")
        app.waitForText("Learn the whole song")
    }
}

/** A document provider serving files from a folder, as the system picker's would. */
class PickerFiles : ContentProvider() {
    companion object {
        /**
         * One temp folder per test process, kept in the companion so the provider instance and the
         * tests share it; files with the same name overwrite each other.
         */
        val dir: File = createTempDirectory().toFile()
        fun uri(name: String, bytes: ByteArray): Uri {
            File(dir, name).writeBytes(bytes)
            // The Uri's last segment is the file name, which file() maps back to the folder.
            return Uri.parse("content://test.files/$name")
        }
    }
    /**
     * The !! throws for a Uri with no path segment.
     */
    private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * Whatever projection is asked for, returns one row with the file's name and its byte length.
     */
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    /**
     * The MIME type comes from the extension alone, so notes.txt is reported as text/plain.
     */
    override fun getType(uri: Uri) = if (uri.toString().endsWith(".wav")) "audio/wav" else "text/plain"
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule val app = AppRule()

    private fun pick(name: String, bytes: ByteArray) {
        // Registers the provider under test.files, the authority of the Uris PickerFiles.uri
        // builds.
        Robolectric.buildContentProvider(PickerFiles::class.java).create("test.files")
        app.click("New tutorial")
        app.waitForText("No file chosen")
        val activity = shadowOf(app.compose.activity)
        // Takes the picker intent the screen started for a result, so its action can be checked
        // and answered.
        val started = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Delivers RESULT_OK with the file's Uri, as if the user had picked it.
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(PickerFiles.uri(name, bytes)))
        app.waitForText(name)
    }

    private fun upload() {
        // Upload stays disabled until the toggle is on; onNode fails unless exactly one toggleable
        // node exists.
        app.compose.onNodeWithText("Upload").assertIsNotEnabled()
        app.compose.onNode(isToggleable()).performClick()
        app.compose.onNodeWithText("Upload").performClick()
    }

    @Test fun uploadsWithRightsThenProcessesToTheTutorial() {
        pick("song.wav", wav(8.0))
        // wav(8.0) is 128044 bytes, which the screen shows as text containing "0.1 MB".
        app.compose.onNodeWithText("0.1 MB", substring = true).assertExists()
        upload()
        app.waitForText("Decoding audio")
        // Processing gets 60 seconds instead of the default 20.
        app.waitForText("Tune to song", 60_000)
        assertEquals(1, app.account().used)
    }

    @Test fun fileThatIsNotAudioFailsAtDecoding() {
        // Text content is accepted for upload and only fails later, at the decoding step.
        pick("notes.txt", "just text".toByteArray())
        upload()
        app.waitForText("Processing failed")
        app.compose.onNodeWithText("The file could not be decoded as audio.").assertExists()
    }

    @Test fun fourthUploadOnFreePlanOpensPaywall() {
        // Three uploads fill the free plan's three songs, so a fourth goes to the paywall instead
        // of uploading.
        repeat(3) { app.uploadDirect("Song $it", finish = false) }
        pick("song.wav", wav(2.0))
        upload()
        app.waitForText("Learn the whole song")
    }
}
