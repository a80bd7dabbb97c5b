package com.obletec.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.obletec.app.data.model.Job

/** Lazy-list item content: shows the job at [index] and opens it on click. */
@Composable
internal fun LazyItemScope.LibraryItem(index: Int, items: List<Job>, onOpenJob: (Job) -> Unit) {
    val job = items[index]
    // Keyed on both callback and job, so the click lambda is rebuilt only when either changes.
    val onClick = remember(onOpenJob, job) { { onOpenJob(job) } }
    JobRow(job, onClick)
}
