// Stand-in for me.thanel.swipeactionview.SwipeActionView, a FrameLayout that can be swiped, from a
// library that no registry here serves. Its callers use only what every View has.
package me.thanel.swipeactionview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class SwipeActionView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
