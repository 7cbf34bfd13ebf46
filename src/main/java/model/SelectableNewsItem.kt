package model

import com.zenrenix.taxophone.provider.news_provider.models.NewsItem

/** A news item in the news list, with whether it is opened. */
class SelectableNewsItem(item: NewsItem) : NewsItem(item) {
    var isSelected: Boolean = false
}
