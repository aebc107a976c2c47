/*
 * Inflates the demo layout. In onCreateView it captures its context and activity, builds a
 * HandlerHelper from them and looks up the frame container.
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

class FragmentDemo : Fragment() {
    internal lateinit var context: Context
    internal lateinit var activity: Activity

    private var userId = ""
    private var userSession = ""
    private var companyStr = ""

    private lateinit var fragmentFrame: FrameLayout
    private lateinit var handlerHelper: HandlerHelper

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout is inflated without a parent, so layout parameters on its root element are
        // not applied here.
        val view = inflater.inflate(R.layout.fragment_demo, null)
        // requireContext and requireActivity throw if the fragment is not attached. The lateinit
        // fields are unset until this runs.
        context = requireContext()
        activity = requireActivity()

        handlerHelper = HandlerHelper(activity, context)

        fragmentFrame = view.findViewById(R.id.fragment_frame)

        return view
    }

    private fun retrieveProfile() {

    }

}
