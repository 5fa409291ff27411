// Stand-in for androidx.compose.ui:ui-tooling-preview's @Preview (marks IDE previews; no effect here).
package androidx.compose.ui.tooling.preview

annotation class Preview(val showBackground: Boolean = false)
