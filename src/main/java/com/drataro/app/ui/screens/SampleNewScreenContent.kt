package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.drataro.app.data.Project
import com.drataro.app.data.Sample
import com.drataro.app.ui.LoadState
import com.drataro.app.ui.MediaPickerState
import com.drataro.app.ui.SectionCard
import com.drataro.app.ui.act
import kotlinx.coroutines.CoroutineScope

private class SampleNewScreenContent(
    private val busy: MutableState<Boolean>,
    private val media: MediaPickerState,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val qrState: MutableState<String>,
    private val projectIdState: MutableState<Int?>,
    private val nameState: MutableState<String>,
    private val stageIdState: MutableState<Int?>,
    private val statusIdState: MutableState<Int?>,
    private val makerIdState: MutableState<Int?>,
    private val descriptionState: MutableState<String>,
    private val subProjectIdState: MutableState<Int?>,
    private val arrivedState: MutableState<Boolean>,
    private val noteState: MutableState<String>,
    private val iterateModeState: MutableState<Boolean>,
    private val sourceIdState: MutableState<Int?>,
    private val copyDocsState: MutableState<Boolean>,
    private val parentIdState: MutableState<Int?>,
    private val nav: NavController,
    private val projects: LoadState<List<Project>>,
    private val from: Int?,
    private val tree: LoadState<List<Pair<Sample, Int>>>,
    private val project: LoadState<Project>
) : (ColumnScope, Composer, Int) -> Unit {
  override fun invoke(p1: ColumnScope, p2: Composer, p3: Int) {
    // When the caller marks the parameters unchanged and the composer allows skipping, the whole
    // form keeps its previous output.
    if (((p3 and 0x11) == 0x10) && p2.skipping) {
      p2.skipToGroupEnd()
    }
    else {
      // Tracing costs nothing unless a trace is running, and the start here is paired with the end
      // below.
      if (isTraceInProgress()) {
        traceEventStart(-762416038, p3, -1,
            "com.drataro.app.ui.screens.SampleNewScreen.<anonymous>.<anonymous> (FormScreens.kt:275)")
      }
      SectionCard("二维码", null,
          rememberComposableLambda(1400795506, true, QrSectionContent(nav, qrState, arrivedState), p2,
              54), p2, 390, 2)
      SectionCard("位置", null,
          rememberComposableLambda(328638441, true, PositionSectionContent(projects, projectIdState,
              parentIdState, subProjectIdState, sourceIdState, from, tree, project,
              iterateModeState, copyDocsState), p2, 54), p2, 390, 2)
      SectionCard("样品信息", null,
          rememberComposableLambda(497890026, true, SampleInfoSectionContent(nameState,
              stageIdState, statusIdState, makerIdState, descriptionState, noteState), p2, 54),
          p2, 390, 2)
      SectionCard("照片 / 视频", null, rememberComposableLambda(667141611, true,
          MediaSectionContent(media, qrState), p2, 54), p2, 390, 2)
      // Submitting needs an idle form, a QR code, a project, a name and either a source (iterate mode) or a parent
      val notBusy = !busy.value
      var notUploading = false
      if (notBusy) {
        notUploading = !media.uploading
      }
      var hasQr = false
      if (notUploading) {
        hasQr = qrState.value != null
      }
      var hasProject = false
      if (hasQr) {
        hasProject = projectIdState.value != null
      }
      var hasName = false
      if (hasProject) {
        hasName = !nameState.value.isBlank()
      }
      var canSubmit = false
      // In iterate mode only the source counts as the origin; otherwise only the parent does, and
      // the other field is ignored.
      if (hasName) {
        val iterateMode = iterateModeState.value
        var hasOrigin: Boolean
        if (iterateMode) {
          val sourceId = sourceIdState.value
          hasOrigin = if (sourceId != null) true else false
        } else {
          hasOrigin = parentIdState.value != null
        }
        if (hasOrigin) canSubmit = true else canSubmit = false
      }
      // The click handler is remembered and rebuilt only when one of its captured values changes
      p2.startReplaceGroup(1893767942)
      // Non-short-circuit `or` makes every changed check run on every pass, so each one reads and
      // records its own slot in the same order.
      val invalid = p2.changedInstance(scope) or p2.changedInstance(ctx) or
          p2.changed(qrState) or p2.changed(projectIdState) or
          p2.changed(nameState) or p2.changed(stageIdState) or
          p2.changed(statusIdState) or p2.changed(makerIdState) or
          p2.changed(descriptionState) or p2.changed(subProjectIdState) or
          p2.changed(arrivedState) or p2.changed(media) or p2.changed(noteState) or
          p2.changed(iterateModeState) or p2.changed(sourceIdState) or
          p2.changed(copyDocsState) or p2.changed(parentIdState) or
          p2.changedInstance(nav)
      var onSubmit = p2.rememberedValue()
      // Composer.Empty means nothing has been stored yet, so the first composition always builds
      // the handler.
      if (invalid || onSubmit == Composer.Empty) {
        // The busy flag goes to act, which ties the canSubmit check above to any submission still
        // in progress.
        val submit: () -> Unit = {
          act(scope, ctx, busy, SubmitSampleAction(media, ctx, nav, qrState, projectIdState,
              nameState, stageIdState, statusIdState, makerIdState, descriptionState, subProjectIdState,
              arrivedState, noteState, iterateModeState, sourceIdState, copyDocsState, parentIdState, null))
        }
        onSubmit = submit
        p2.updateRememberedValue(onSubmit)
      }
      @Suppress("UNCHECKED_CAST")
      val onClick = onSubmit as () -> Unit
      p2.endReplaceGroup()
      // The button is only clickable while every submit condition holds, so onClick is never
      // reached with an incomplete form.
      Button(onClick, Modifier.fillMaxWidth().padding(16.dp).height(48.dp), canSubmit, null, null, null, null, null, null, rememberComposableLambda(57104458, true,
          SubmitButtonContent(media), p2, 54), p2, 805306416, 504)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
