    /**
     * Holds lateinit Activity and Context; reading either before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
    lateinit var context: Context
