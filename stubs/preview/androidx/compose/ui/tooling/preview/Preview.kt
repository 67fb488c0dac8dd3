package androidx.compose.ui.tooling.preview

// Stand-in for androidx.compose.ui:ui-tooling-preview, which this Maven Central does not serve.
// Only design tools read it, so the app behaves the same; it holds the one parameter the app uses.
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.FUNCTION)
@Repeatable
annotation class Preview(
    val showBackground: Boolean = false,
)
