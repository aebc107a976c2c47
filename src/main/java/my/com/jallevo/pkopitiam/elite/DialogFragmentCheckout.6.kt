    /**
     * Creates a checkout dialog fragment with the result callback already attached before
     * returning it.
     */
    companion object {
        fun newInstance(parentResultCallback: PResultCallback): DialogFragmentCheckout {
            val frag = DialogFragmentCheckout()
            frag.parentResultCallback = parentResultCallback
            return frag
        }
    }
