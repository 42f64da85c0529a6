/*
 * Models a home-page notice decoded with kotlinx.serialization. Title, content and button text
 * each pick a Chinese or English variant through one shared fallback chain. Blank strings count as
 * missing, and content turns a missing value into an empty string, which isDisplayable relies on.
 */
package com.dorsator.vabridge.core

import kotlinx.serialization.Serializable

/**
 * 应用首页公告数据结构。
 *
 * 关闭 key 由 [dismissalKey] 计算：使用 id + publishedAt（缺省用 id）。
 */
@Serializable
data class HomeNotice(
    val id: String = "",
    val title: String? = null,
    val titleZh: String? = null,
    val titleEn: String? = null,
    val content: String? = null,
    val contentZh: String? = null,
    val contentEn: String? = null,
    val buttonText: String? = null,
    val buttonTextZh: String? = null,
    val buttonTextEn: String? = null,
    val actionUrl: String? = null,
    val dismissible: Boolean = false,
    val publishedAt: String? = null
) {
    fun title(language: ResolvedAppLanguage): String? =
        localizedText(titleZh, titleEn, title, language)

    /**
     * Returns "" instead of null when no variant has text.
     */
    fun content(language: ResolvedAppLanguage): String =
        localizedText(contentZh, contentEn, content, language).orEmpty()

    fun buttonText(language: ResolvedAppLanguage): String? =
        localizedText(buttonTextZh, buttonTextEn, buttonText, language)

    /** 计算当前公告的关闭 key；publishedAt 为空时回退到 id。 */
    val dismissalKey: String
        get() = if (!publishedAt.isNullOrBlank()) "$id::$publishedAt" else id

    /** 判断公告在中文或英文下是否含有可展示内容。 */
    val isDisplayable: Boolean
        get() = content(ResolvedAppLanguage.ZhHans).isNotBlank() ||
            content(ResolvedAppLanguage.English).isNotBlank()

    private fun localizedText(
        zh: String?,
        en: String?,
        legacy: String?,
        language: ResolvedAppLanguage
    ): String? {
        // The untagged legacy text is used only when the Chinese variant is null or blank.
        val normalizedZh = normalized(zh) ?: normalized(legacy)
        val normalizedEn = normalized(en)
        // Each language falls back to the other; e.g. zh=" ", legacy=null, en="Hi" yields "Hi" for
        // ZhHans.
        return when (language) {
            ResolvedAppLanguage.ZhHans -> normalizedZh ?: normalizedEn
            ResolvedAppLanguage.English -> normalizedEn ?: normalizedZh
        }
    }

    /**
     * Results never carry surrounding whitespace, and whitespace-only input becomes null.
     */
    private fun normalized(value: String?): String? =
        value?.trim()?.takeIf { it.isNotEmpty() }
}
