/*
 * Renders the category, title and note inputs of a document form. Each edit is written straight
 * back into the MutableState holders passed in, so whoever holds them sees every change.
 */
package com.drataro.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.drataro.app.data.Session
import com.drataro.app.ui.Field
import com.drataro.app.ui.Picker

/**
 * A null docId means a new document, which changes the category picker and the note label.
 */
class DocEditFields(
    private val docId: Int?,
    private val categoryId: MutableState<Int?>,
    private val title: MutableState<String>,
    private val note: MutableState<String>
)
{
    /**
     * Categories whose active flag is null are still offered; only those explicitly false are left
     * out.
     */
    @Composable
    fun ColumnScope.Content() {
        // The category can only be chosen when a new document is created
        Picker(
            "分类 *",
            Session.dicts.docCategories.filter { it.active != false }.map { it.id to it.name },
            categoryId.value,
            { categoryId.value = it },
            false,
            docId == null
        )
        Field(title.value, { title.value = it }, "标题 *")
        Field(note.value, { note.value = it }, if (docId == null) "说明" else "本次修改说明")
    }
}
