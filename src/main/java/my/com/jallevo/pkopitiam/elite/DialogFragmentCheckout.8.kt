    /**
     * newInstance creates the fragment with no constructor arguments, then stores the given
     * callback in this nullable field.
     */
    private var parentResultCallback: PResultCallback? = null

    companion object {

        fun newInstance(parentResultCallback: PResultCallback): DialogFragmentCheckout {
            val f = DialogFragmentCheckout()
            f.parentResultCallback = parentResultCallback
            return f
        }
    }
