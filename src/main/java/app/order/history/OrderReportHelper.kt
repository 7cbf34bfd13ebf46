/*
 * Prepares an order report: it joins the user's comment with the titles of the selected finish
 * answers, and finds which cached photos are not yet in the sent list.
 */
package app.order.history

import android.content.Context
import app.order.OrderFacade
import imagecache.ImageCache

class OrderReportHelper {

    /**
     * A non-empty comment is followed by two line separators, then the selected answer titles, one
     * per line, with newlines inside a title replaced by spaces. For example, "Late" with answers
     * A and B gives "Late", a blank line, then "A" and "B".
     */
    fun buildCommentWithAnswers(originalComment: String?, context: Context): String {
        val newline = System.getProperty("line.separator")
        // Начинаем с исходного комментария, если он есть
        val baseComment = originalComment?.takeIf { it.isNotEmpty() }?.let { comment ->
            buildString {
                append(comment)
                if (!newline.isNullOrEmpty()) {
                    append(newline)
                    append(newline)
                }
            }
        } ?: ""

        // Добавляем ответы
        val answers = OrderFacade.getInstance().getFinishAnswers(true)
        val answerTitles = answers.orEmpty().mapNotNull { answer ->
            if (answer?.isSelected == true) {
                val title = context.getString(answer.title)
                title.replace("\\n".toRegex(), " ")
            } else null
        }

        return baseComment + answerTitles.joinToString(newline ?: "\n")
    }

    /**
     * Empty paths and paths already in sentPhotos are left out.
     */
    fun getUnsentPhotos(sentPhotos: ArrayList<String?>): List<String> {
        val allPhotos = ImageCache.getInstance().getItems()
        return allPhotos.orEmpty().filter { photo ->
            photo.isNotEmpty() && !sentPhotos.contains(photo)
        }
    }

    fun hasUnsentPhotos(sentPhotos: ArrayList<String?>): Boolean {
        val allPhotos = ImageCache.getInstance().getItems()
        // Unlike getUnsentPhotos, empty paths are not excluded here.
        return allPhotos.orEmpty().any { photo ->
            !sentPhotos.contains(photo)
        }
    }
}
