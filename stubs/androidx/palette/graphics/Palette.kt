// Stand-in for androidx.palette (not on Maven Central): the same Palette of
// com.android.support:palette-v7 under the name that the plug-in imports.
package androidx.palette.graphics

typealias Palette = android.support.v7.graphics.Palette
