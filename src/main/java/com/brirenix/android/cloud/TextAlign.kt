/*
 * Text alignment choices, carried by TextSpec's align field.
 */
package com.brirenix.android.cloud

enum class TextAlign { CENTER, LEFT }
