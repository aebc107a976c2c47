    private var standardSideSheetBehavior: SideSheetBehavior<FrameLayout>? = null
