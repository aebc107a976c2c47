    /**
     * Holds nullable Context and Activity references, exposed to Java as plain fields by JvmField;
     * both start null until assigned.
     */
    @JvmField var context: Context? = null
    @JvmField var activity: Activity? = null
