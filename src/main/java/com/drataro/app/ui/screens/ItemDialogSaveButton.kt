/*
 * Shows a save button for the item dialog that turns its text fields into one map and passes it to
 * onSave.
 */
package com.drataro.app.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ItemDialogSaveButton(onSave: (Map<String, Any?>) -> Unit, partNo: MutableState<String>, name: MutableState<String>, level: MutableState<String>, spec: MutableState<String>, qty: MutableState<String>, unit: MutableState<String>, unitPrice: MutableState<String>, supplier: MutableState<String>, refDes: MutableState<String>) {
    // Saving needs a non-blank part number and name. An unparsable level becomes 1 and qty becomes
    // 1.0, so qty "abc" is sent as 1.0. An unparsable unit price becomes an empty string rather
    // than null, and the text fields are trimmed.
    Button(onClick = { onSave(mapOf("level" to (level.value.toIntOrNull() ?: 1), "partNo" to partNo.value.trim(), "name" to name.value.trim(), "spec" to spec.value.trim(), "qty" to (qty.value.toDoubleOrNull() ?: 1.0), "unit" to unit.value.trim(), "unitPrice" to (unitPrice.value.toDoubleOrNull() ?: ""), "supplier" to supplier.value.trim(), "refDes" to refDes.value.trim())) }, enabled = partNo.value.isNotBlank() && name.value.isNotBlank()) { Text("保存") }
}
