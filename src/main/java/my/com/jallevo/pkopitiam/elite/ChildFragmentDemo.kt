/*
 * Inflates the demo layout, keeps the host context and activity, builds a HandlerHelper from both
 * and finds the frame view; callers create the fragment through newInstance.
 */
package my.com.jallevo.pkopitiam.elite

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import my.com.jallevo.pkopitiam.elite.classes.HandlerHelper

class ChildFragmentDemo : Fragment()
{
    // UI
    internal lateinit var context: Context
    internal lateinit var activity: Activity
    private lateinit var fragmentFrame: FrameLayout

    // Classes
    private lateinit var handlerHelper: HandlerHelper

    // Defined variables
    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view: View = inflater.inflate(R.layout.fragment_demo, null)
        // requireContext and requireActivity throw if the fragment is not attached, so these
        // lateinit fields hold values only after onCreateView has run.
        context = requireContext()
        activity = requireActivity()
        handlerHelper = HandlerHelper(activity, context)
        // UI
        fragmentFrame = view.findViewById(R.id.fragment_frame)

        return view
    }

    private fun retrieveProfile() {

    }

    companion object {
        /**
         * Takes no arguments, so the new fragment carries no Bundle state.
         */
        fun newInstance(): ChildFragmentDemo{
            return ChildFragmentDemo()
        }
    }
}
