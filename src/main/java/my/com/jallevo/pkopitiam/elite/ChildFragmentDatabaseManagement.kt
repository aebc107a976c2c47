package my.com.jallevo.pkopitiam.elite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

// Placeholder until the tab is written.
class ChildFragmentDatabaseManagement : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.child_fragment_database_management, container, false)
    }

    companion object {
        fun newInstance() = ChildFragmentDatabaseManagement()
    }
}
