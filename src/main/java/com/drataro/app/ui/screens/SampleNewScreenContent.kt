/*
 * Renders the new-sample form as four titled cards (QR code, position, sample info, photos/video)
 * followed by a full-width submit button. Every form value lives in a MutableState passed into the
 * constructor, and the same holders are shared between the section contents that edit them, the
 * enable check and the submit action. Each render draws the sections in order, then computes the
 * enable flag and the remembered click handler from the same states.
 */
package com.drataro.app.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

/** 新建样品表单：二维码、位置、样品信息、照片，及提交按钮。 */
internal class SampleNewScreenContent(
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
) {
  /**
   * The ColumnScope parameter is named scope and hides the CoroutineScope property, so the body
   * reaches the coroutine scope as this.scope.
   */
  @Composable
  operator fun invoke(scope: ColumnScope) {
      // The QR section writes qrState, which both the enable check and the media section read.
      SectionCard("二维码") { QrSectionContent(nav, qrState, arrivedState)(this) }
      SectionCard("位置") {
          // The position section is drawn with with(...) { Draw() }, unlike the other sections,
          // which are invoked with this. It takes the loaded projects, tree and project plus from,
          // and writes the project, parent, sub-project, iterate-mode, source and copy-docs
          // states.
          with(SampleNewScreenSectionContent(projects, tree, project, from, projectIdState,
              parentIdState, subProjectIdState, iterateModeState, sourceIdState, copyDocsState)) { Draw() }
      }
      SectionCard("样品信息") {
          // Of these six fields, only the name is required by the enable check.
          SampleNewScreenFieldsContent(nameState, stageIdState, statusIdState, makerIdState,
              descriptionState, noteState)(this)
      }
      // The media section also gets qrState, so its media work has the current QR value.
      SectionCard("照片 / 视频") { SampleNewScreenMediaContent(media, qrState)(this) }
      // Submitting needs an idle form, a QR code, a project, a name and either a source (iterate mode) or a parent
      val canSubmit = !busy.value && !media.uploading && qrState.value.isNotEmpty() &&
          projectIdState.value != null && nameState.value.isNotBlank() &&
          (if (iterateModeState.value) sourceIdState.value != null else parentIdState.value != null)
      // The click handler is remembered and rebuilt only when one of its captured values changes
      val onClick: () -> Unit = remember(this.scope, ctx, qrState, projectIdState, nameState, stageIdState,
          statusIdState, makerIdState, descriptionState, subProjectIdState, arrivedState, media,
          noteState, iterateModeState, sourceIdState, copyDocsState, parentIdState, nav) {
        {
          // act receives busy, which canSubmit also reads, so the button is disabled whenever busy
          // is true.
          act(this.scope, ctx, busy) {
            // State holders are passed rather than values, so the remembered lambda still reads
            // the latest input when clicked.
            SampleNewScreenSubmit(media, ctx, nav, qrState, projectIdState,
              nameState, stageIdState, statusIdState, makerIdState, descriptionState, subProjectIdState,
              arrivedState, noteState, iterateModeState, sourceIdState, copyDocsState, parentIdState)()
          }
        }
      }
      // The third positional argument is enabled, so canSubmit gates clicks.
      Button(onClick, Modifier.fillMaxWidth().padding(16.dp).height(48.dp), canSubmit) {
        // The label is built from the media state only.
        SampleNewScreenSubmitLabel(media)(this)
      }
  }
}
