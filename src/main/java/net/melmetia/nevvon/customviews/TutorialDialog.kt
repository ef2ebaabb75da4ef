/*
 * Shows a three-page swipeable tutorial in a modal dialog with dot indicators and back, next and
 * got-it controls. show inflates the layout, links the TabLayout dots to the ViewPager, installs
 * the page adapter and a page listener, then looks up the footer views and builds and displays the
 * Dialog. The instance is its own click listener: onClick routes each button by view id, either
 * moving the pager or dismissing. The lateinit fields are set only in show, so onClick, the page
 * listener and getDialog all depend on show having run first.
 */
package net.melmetia.nevvon.customviews

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import net.melmetia.nevvon.R
import net.melmetia.nevvon.Utils

class TutorialDialog: View.OnClickListener {
    private lateinit var mDialog: Dialog
    private lateinit var mTabBar: TabLayout
    private lateinit var mSlider: ViewPager
    private lateinit var mNextView: RelativeLayout
    private lateinit var mGotitView: RelativeLayout
    private lateinit var mBackView: RelativeLayout
    private lateinit var mUtils: Utils

    /**
     * Layout ids of the slides in page order; the page listener's cases and the next button's
     * limit of 2 both assume exactly three entries.
     */
    private val mSlides = arrayListOf<Int>(
        R.layout.tutorial_slide_1,
        R.layout.tutorial_slide_2,
        R.layout.tutorial_slide_3
    )

    @JvmOverloads
    public fun show(context: Context, cancelable: Boolean = false,
                    cancelListener: DialogInterface.OnCancelListener? = null) : Dialog{
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val tutorialView: View = inflater.inflate(R.layout.tutorial_layout, null)
        mUtils = Utils(context)

        val tutorialCloseBtn : ImageButton = tutorialView.findViewById(R.id.tutorial_close_btn)!!
        tutorialCloseBtn.setOnClickListener(this)

        mTabBar = tutorialView.findViewById(R.id.tutorial_dots)!!
        mSlider = tutorialView.findViewById(R.id.tutorial_viewpager)!!

        mTabBar.setupWithViewPager(mSlider)
        mSlider.setAdapter(TutorialAdapter(context, mSlides))
        // The listener uses mBackView, mGotitView and mNextView, which are assigned only further
        // down, so it relies on no page being selected before those assignments run.
        mSlider.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Page 0 greys the back control and pages 1 and 2 turn it dark green; only the last
            // page swaps next for got-it. For example, swiping from page 2 back to 1 hides got-it
            // again.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        mBackView.setBackgroundResource(R.drawable.ltgrey_round_shape)
                        mGotitView.setVisibility(View.GONE)
                        mNextView.setVisibility(View.VISIBLE)
                    }

                    1 -> {
                        mBackView.setBackgroundResource(R.drawable.darkgreen_round_shape)
                        mGotitView.setVisibility(View.GONE)
                        mNextView.setVisibility(View.VISIBLE)
                    }

                    2 -> {
                        mBackView.setBackgroundResource(R.drawable.darkgreen_round_shape)
                        mGotitView.setVisibility(View.VISIBLE)
                        mNextView.setVisibility(View.GONE)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        mBackView = tutorialView.findViewById<RelativeLayout>(R.id.tutorial_back_view)!!
        val tutorialBackBtn: Button = tutorialView.findViewById(R.id.tutorial_back_btn)!!
        tutorialBackBtn.setOnClickListener(this)

        mNextView = tutorialView.findViewById<RelativeLayout>(R.id.tutorial_next_view)!!
        val tutorialNextBtn: Button = tutorialView.findViewById(R.id.tutorial_next_btn)!!
        tutorialNextBtn.setOnClickListener(this)

        mGotitView = tutorialView.findViewById<RelativeLayout>(R.id.tutorial_gotit_view)!!
        val tutorialGotitBtn: Button = tutorialView.findViewById(R.id.tutorial_gotit_btn)!!
        tutorialGotitBtn.setOnClickListener(this)

        mDialog = Dialog(context, R.style.NewDialog)
        mDialog.setContentView(tutorialView)
        mDialog.setCancelable(cancelable)
        mDialog.setOnCancelListener(cancelListener)
        mDialog.show()

        return mDialog
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.tutorial_close_btn -> {
                mDialog.dismiss()
            }
            R.id.tutorial_back_btn -> {
                // Stops at the first page, so back on page 0 does nothing; the move is animated.
                if (mSlider.currentItem > 0) {
                    mSlider.setCurrentItem(mSlider.currentItem - 1,true)
                }
            }
            R.id.tutorial_next_btn -> {
                // 2 is the last index of mSlides, so next stops on the final page.
                if (mSlider.currentItem < 2) {
                    mSlider.setCurrentItem(mSlider.currentItem + 1,true)
                }
            }
            R.id.tutorial_gotit_btn -> {
                // Records on the Utils instance that the tutorial was finished before closing;
                // closing with the X button or by cancelling leaves the flag unset here.
                mUtils.mTutorialFlag = true
                mDialog.dismiss()
            }
        }
    }

    public fun getDialog(): Dialog {
        return mDialog
    }
}
