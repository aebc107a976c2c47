/*
 * Declares the app-wide Glide module picked up by Glide's annotation processing.
 */
package my.com.jallevo.pkopitiam.elite

import com.bumptech.glide.annotation.GlideModule

@GlideModule
class AppGlideModule : com.bumptech.glide.module.AppGlideModule()
