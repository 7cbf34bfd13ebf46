/*
 * Drives the feedback panel for a finished order: a 0 to 5 star rating, a horizontal list of
 * choice chips, a blacklist or favourite button, attached photos, and links for the comment and
 * the award. A star change goes through the RatingBar listener installed by refreshViews into
 * applyRating. applyRating clears stored choices when the rating moves to another band, rebuilds
 * the chips, tags the universal button with the rating and records currentRating in OrderFacade.
 * Chips come either from OrderFacade answers or from requirements of the crew type, and their
 * selections are kept in OrderFacade. Photos are index-aligned pairs read from the ImageCache
 * singleton. updateView or reset must run after construction to set up the inputs, and
 * onAttachedToWindow then installs the rating listener and writes the rating text.
 */
package award.tips

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.order_provider.models.order_models.FinishOrderAnswer
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter
import com.zenrenix.taxophone.ui.orders_history.adapters.FinishOrderChoiceAdapter.ChoiceItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.ScreenUtils
import com.zenrenix.taxophone.utils.animation_utils.PinViewAnimations
import com.zenrenix.taxophone.view.view.base.OverScrollBaseView
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherOptionView

import photos.SelectedPhotosAdapter

import app.settings.CrewTypeRepository

import crews.CrewRepository

import app.order.OrderFacade

import common.ItemPair

import requirements.RequirementsManager

import alerts.AlertDialogs

import app.payments.PaymentManager

import imagecache.ImageCache

import logging.ErrorLogger

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Feedback panel for a finished order: star rating, choice items, blacklist or favourite button,
 * photos, and comment and award links. Choices and photos live in the OrderFacade and ImageCache
 * singletons, so this view and those stores must stay in step.
 */
class OrderFeedbackView(context: Context) : OverScrollBaseView(context),
    SelectedPhotosAdapter.PhotoSelectionListener {

    /**
     * Called after the comment link's show or hide animation with true when no star is chosen.
     * reset sets it to null, so the owner must assign it again after every reset.
     */
    var listener: FeedbackListener? = null

    /**
     * Read only by updateAwardLink during updateView. A positive amount is shown as a subtitle and
     * makes the award link not clickable. Exactly 0.0 leaves it clickable. A negative amount shows
     * no subtitle and is also not clickable.
     */
    var tipsAmount: Double = 0.0
    var paymentProvider: PaymentManager? = null

    /**
     * needOpen is the inverse of hasRating(): true while the rating is 0.
     */
    interface FeedbackListener {
        fun onCommentVisibilityChanged(needOpen: Boolean)
    }

    /**
     * Supplies the crew group used to pick requirements, the assigned crew whose favoriteKind is
     * read and written back, and any feedback already sent. When it is null, the current crew type
     * and "usual" are used instead.
     */
    var historyItem: OrdersHistoryItem? = null

    /**
     * While true, chip clicks and universal-button clicks are ignored, and touches on the rating
     * bar are consumed so the stars cannot change.
     */
    var feedbackWasSent = false

    /**
     * applyRating sets this for every rating from 0 to 5. While it is still false, the chip list's
     * touch listener swallows drags. reset clears it.
     */
    private var choicesChanged = false
    /**
     * Once true, refreshViews stops restoring the default prompt text over the rating comment.
     */
    private var ratingChanged = false

    private lateinit var orderRating: RatingBar
    private lateinit var orderRatingComment: TextView
    private lateinit var universalButton: TextView
    private lateinit var choiceRecyclerView: RecyclerView
    private lateinit var addPhotoTextView: TextView
    private lateinit var selectedPhotosRecycler: RecyclerView
    private lateinit var sendCommentView: Button
    private lateinit var commentLink: LinkToOtherOptionView
    /**
     * Nullable because the inflated layout is looked up without a guarantee. Every use checks for
     * null first.
     */
    private var awardLink: LinkToOtherOptionView? = null

    /**
     * A single adapter whose items are replaced with setItems and then redrawn with
     * notifyDataSetChanged, both on rating changes and on chip clicks.
     */
    private val choiceAdapter = FinishOrderChoiceAdapter()
    /**
     * Kept so that setupChoices can remove the listener it added before, instead of stacking one
     * more listener on each call.
     */
    private var choiceTouchListener: RecyclerView.OnItemTouchListener? = null
    /**
     * Whole stars from 0 to 5, rounded up from the bar's float value by the rating listeners.
     */
    private var rating = 0
    /**
     * -1 means no rating has been applied yet. On the first applyRating, 1 or 2 keeps the stored
     * choices (-1 > 2 is false), while 0, 3, 4 and 5 clear them.
     */
    private var previousRating = -1
    /**
     * Created in bindViews and created again in every setupPhotosRecycler. Callers always reach
     * whichever instance is current.
     */
    private lateinit var selectedPhotosAdapter: SelectedPhotosAdapter

    var showImageClickHandler: ((String) -> Unit)? = null
    /**
     * The last value given to applyRating, or -1 before any. The chip click handler rebuilds
     * answer items from this value.
     */
    var ratingValue = -1
        private set
    /**
     * Holds one of "usual", "black" or "favourite". Each comparison is a literal string check.
     */
    var favoriteKind: String = "usual"

    /**
     * Only inflation and binding happen here. Rating, chips, button and photos are set up later by
     * updateView or reset.
     */
    init {
        initView()
    }

    /**
     * Acts on the adapter held at call time. setupPhotosRecycler, run by updateView and reset,
     * swaps in a new adapter, so call this after those.
     */
    fun setSendFiles(sendFiles: List<String>?) {
        selectedPhotosAdapter.setSentFiles(sendFiles)
    }

    companion object

    /**
     * Maps each of the four good and four bad answer-title strings to its icon. Any other title
     * gives 0.
     */
    private fun getChoiceIconRes(answerTitle: Int): Int {
        when (answerTitle) {
            R.string.finish_order_choice_0_good_msg -> {
                return R.drawable.ic_good_driving
            }

            R.string.finish_order_choice_1_good_msg -> {
                return R.drawable.ic_good_driver
            }

            R.string.finish_order_choice_2_good_msg -> {
                return R.drawable.ic_good_salon
            }

            R.string.finish_order_choice_3_good_msg -> {
                return R.drawable.ic_good_music
            }

            R.string.finish_order_choice_0_bad_msg -> {
                return R.drawable.ic_bad_driving
            }

            R.string.finish_order_choice_1_bad_msg -> {
                return R.drawable.ic_bad_driver
            }

            R.string.finish_order_choice_2_bad_msg -> {
                return R.drawable.ic_bad_salon
            }

            R.string.finish_order_choice_3_bad_msg -> {
                return R.drawable.ic_bad_music
            }
        }
        return 0
    }

    /**
     * Marks an item selected when OrderFacade's selected answers contain the matching answer. A
     * null selection list marks none. A null input gives null, which is passed straight to the
     * adapter.
     */
    private fun buildAnswerItems(answers: List<FinishOrderAnswer>?): List<ChoiceItem>? {
        if (answers != null) {
            val selectedAnswers = OrderFacade.getInstance().getSelectedAnswers(true)
            val choiceItems: MutableList<ChoiceItem> = ArrayList()
            for (answer in answers) {
                val choiceItem = ChoiceItem(
                    getChoiceIconRes(answer.title),
                    answer.title
                )
                choiceItem.isSelected = selectedAnswers != null && selectedAnswers.contains(answer)
                choiceItems.add(choiceItem)
            }
            return choiceItems
        }
        return null
    }

    /**
     * Selection comes from each requirement's own isSelectedFeedback flag, so toggling that flag
     * and rebuilding updates the chip.
     */
    private fun buildRequirementItems(requirements: List<Requirement>?): List<ChoiceItem>? {
        if (requirements != null) {
            val choiceItems: MutableList<ChoiceItem> = ArrayList()
            for (requirement in requirements) {
                val choiceItem = ChoiceItem(
                    Requirement.getImageForFeedback(requirement), requirement.name
                )
                choiceItem.isSelected = requirement.isSelectedFeedback
                choiceItems.add(choiceItem)
            }
            return choiceItems
        }
        return null
    }

    /**
     * Ratings 0 to 2 use the bad answers, 3 uses all of them, and 4 or 5 use the good ones. Any
     * other value, such as -1 before a rating, gives an empty list.
     */
    private fun getChoicesForRating(rating: Int): List<FinishOrderAnswer> {
        var resultList: List<FinishOrderAnswer> = ArrayList()
        when (rating) {
            0, 1, 2 -> resultList = OrderFacade.getInstance().initBadChoiceItems()
            3 -> resultList = OrderFacade.getInstance().initAllChoiceItems()
            4, 5 -> resultList = OrderFacade.getInstance().initGoodChoiceItems()
        }
        return resultList
    }

    /**
     * The crew type is taken from the history item's details through crewGroupId. Without a
     * history item or details, the current crew type is used. Null requirements give an empty
     * list, and null entries are skipped.
     */
    private fun getRequirementsForRating(rating: Int): List<Requirement> {
        val currentCrewType: CrewType?
        currentCrewType = if (historyItem != null) {
            if (historyItem!!.historyItemDetails != null) {
                CrewTypeRepository.getInstance().getCrewTypeById(
                    historyItem!!.historyItemDetails!!.crewGroupId
                )
            } else {
                CrewTypeRepository.getInstance().getCurrentCrewType()
            }
        } else {
            CrewTypeRepository.getInstance().getCurrentCrewType()
        }

        val requirements = RequirementsManager.getInstance().getRequirements(currentCrewType) ?: return ArrayList()

        val ratingRequirements: MutableList<Requirement> = ArrayList<Requirement>()
        // Only requirements flagged for this rating band are kept, so the chip set changes with
        // the stars.
        val ratingEnum = Requirement.Rating.fromInteger(rating)
        for (requirement in requirements) {
            if (requirement != null && requirement.isUseAttrForRating(ratingEnum)) {
                ratingRequirements.add(requirement)
            }
        }
        return ratingRequirements
    }

    /**
     * Returns the selected images that are not among sentPhotos, skipping empty paths. For
     * example, selected [a, b, c] and sent [a] give [b, c]. When either list is null or empty, the
     * result is empty.
     */
    private fun filterNewPhotos(sentPhotos: MutableList<String>?): MutableList<String>? {
        val newPhotos: MutableList<String> = ArrayList()
        val imagesList = ImageCache.getInstance().selectedImages

        if (!sentPhotos.isNullOrEmpty() && !imagesList.isNullOrEmpty()) {
            for (s in imagesList) {
                if (s.isNotEmpty() && !sentPhotos.contains(s)) {
                    newPhotos.add(s)
                }
            }
        }
        return newPhotos
    }

    private fun hidePhotoViews() {
        addPhotoTextView.visibility = GONE
        selectedPhotosRecycler.visibility = GONE
    }

    /**
     * attachToRoot is true, so the layout's views become children of this view. bindViews must
     * precede setupCommentLinks, which uses the bound views.
     */
    private fun initView() {
        LayoutInflater.from(context)
            .inflate(R.layout.orders_history_feedback_view, this, true)
        bindViews()
        setupCommentLinks()
    }

    /**
     * Reads favoriteKind from the history item's assigned crew, or uses "usual" when there is no
     * crew.
     */
    private fun loadFavoriteKind() {
        val crewInfo = if (historyItem != null) {
            historyItem!!.assignedCrew
        } else {
            null
        }
        favoriteKind = if (crewInfo != null) {
            crewInfo.favoriteKind!!
        } else {
            "usual"
        }
    }

    /**
     * Builds the chip list for the current rating field, which is why reset zeroes rating first.
     * In answer mode the list is also hidden for rating 0. In requirement mode it is hidden only
     * when no requirements match.
     */
    private fun setupChoices() {
        val orderManager = OrderFacade.getInstance()

        val useRequirements = orderManager.isFeedbackByRequirements()
        val hideChoices: Boolean
        if (useRequirements) {
            var requirements = orderManager.getFeedbackRequirements(true)
            // stored requirements are reused only if they belong to the current rating
            if (orderManager.currentRating != rating || requirements == null) {
                requirements = getRequirementsForRating(rating)
            }
            hideChoices = requirements.isEmpty()
            // The list is stored back in OrderFacade so the click handler indexes the same list,
            // in the same order, as the chips.
            orderManager.setFeedbackRequirements(requirements, true)
            choiceAdapter.setItems(buildRequirementItems(requirements))
            // The universal button's click handler parses this tag to choose between blacklist and
            // favourites.
            universalButton.tag = rating
        } else {
            val answers = getChoicesForRating(rating)
            hideChoices = answers.isEmpty() || rating == 0
            choiceAdapter.setItems(buildAnswerItems(answers))
            universalButton.tag = rating
        }

        choiceRecyclerView.setAdapter(choiceAdapter)
        choiceRecyclerView.setLayoutManager(
            LinearLayoutManager(
                getContext(),
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        // INVISIBLE, not GONE, keeps the row's space, so the panel does not jump when chips fade
        // in later.
        choiceRecyclerView.visibility =
            if (hideChoices) View.INVISIBLE else View.VISIBLE

        // Rating 3 mixes good and bad answers, so the adapter is switched to its neutral mode only
        // for that value.
        choiceAdapter.setNeutralMode(rating == 3)
        choiceAdapter.notifyDataSetChanged()
        // In requirement mode a click flips the stored requirement at that position and saves it
        // back to OrderFacade. In answer mode a new answer built from the chip's title is added to
        // or removed from OrderFacade's selection. Either way the chips are rebuilt so the
        // selection state is shown again.
        choiceAdapter.setOnItemClickListener { position: Int ->
            if (!feedbackWasSent) {
                if (orderManager.isFeedbackByRequirements()) {
                    val requirements = orderManager.getFeedbackRequirements(true)
                    if (requirements != null && requirements.size > position) {
                        val requirement = requirements[position]
                        if (requirement != null) {
                            requirement.isSelectedFeedback = !requirement.isSelectedFeedback
                            orderManager.updateFeedbackRequirement(requirement, true)
                            choiceAdapter.setItems(buildRequirementItems(requirements))
                            choiceAdapter.notifyDataSetChanged()
                        }
                    }
                } else {
                    val choices = choiceAdapter.getItems()
                    if (choices != null && choices.size > position) {
                        val choiceItem = choices[position]
                        val answer = FinishOrderAnswer(choiceItem.title)

                        if (orderManager.isAnswerSelected(answer, true)) {
                            answer.isSelected = false
                            orderManager.removeSelectedAnswer(answer, true)
                        } else {
                            answer.isSelected = true
                            orderManager.addSelectedAnswer(answer, true)
                        }
                        // The rebuild uses ratingValue, the rating last applied, and reads
                        // selection back from OrderFacade.
                        choiceAdapter.setItems(buildAnswerItems(getChoicesForRating(ratingValue)))
                        choiceAdapter.notifyDataSetChanged()
                    }
                }
            }
        }

        // setupChoices runs on every updateView and reset, so the previous listener is removed
        // first.
        choiceTouchListener?.let { choiceRecyclerView.removeOnItemTouchListener(it) }
        choiceRecyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Returning true while a drag is in progress sends the rest of the gesture to the
            // empty onTouchEvent. The chip list therefore cannot be dragged until a rating has set
            // choicesChanged.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                return rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING
                    && !choicesChanged
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            }
        }.also { choiceTouchListener = it })
    }

    /**
     * Same source as loadFavoriteKind. updateView calls this first, so favoriteKind is set before
     * the universal button's handler is installed.
     */
    private fun resetFavoriteKind() {
        if (historyItem != null && historyItem!!.assignedCrew != null) {
            favoriteKind = historyItem!!.assignedCrew.favoriteKind
        } else {
            favoriteKind = "usual"
        }
    }

    /**
     * The button starts collapsed (scale 0 and GONE) so animateButtonVisibility can grow it from
     * nothing. A click on 1 or 2 stars works the blacklist, and a click on 4 or 5 works
     * favourites. Ratings 0 and 3 do nothing. Adding asks for confirmation first, while removing
     * an active mark toggles at once.
     */
    private fun setupUniversalButton() {
        universalButton.scaleX = 0f
        universalButton.scaleY = 0f
        universalButton.visibility = GONE
        universalButton.setOnClickListener { view: View ->
            if (!feedbackWasSent) {
                val tag = view.tag
                if (tag != null) {
                    try {
                        // The tag is set as an Int and read back through its string form. A tag
                        // that does not parse is logged, and the click is ignored.
                        val rating = tag.toString().toInt()
                        when (rating) {
                            1, 2 -> if (favoriteKind != "black") {
                                confirmBlackList()
                            } else {
                                toggleBlack()
                            }

                            4, 5 -> if (favoriteKind != "favourite") {
                                confirmFavouriteList()
                            } else {
                                toggleFavourite()
                            }
                        }
                    } catch (e: NumberFormatException) {
                        ErrorLogger.getInstance().logException(e)
                    }
                }
            }
        }
    }

    /**
     * The photos adapter is created here so setSendFiles and updateSelectedPhotos have an instance
     * even before setupPhotosRecycler runs.
     */
    private fun bindViews() {
        selectedPhotosAdapter = SelectedPhotosAdapter(context)
        orderRating = findViewById(R.id.finish_order_rating)
        orderRatingComment = findViewById(R.id.finish_order_rating_comment)
        universalButton = findViewById(R.id.universal_button)
        choiceRecyclerView = findViewById(R.id.choice_recycler)
        addPhotoTextView = findViewById(R.id.order_statistics_add_photo)
        selectedPhotosRecycler = findViewById(R.id.order_statistics_selected_photos)
        sendCommentView = findViewById(R.id.finish_order_comment_send)
        commentLink = findViewById(R.id.finish_order_comment_link)
        awardLink = findViewById(R.id.finish_order_award_link)
    }

    /**
     * The bar's value is posted to the view's queue, so it is set after the current call returns.
     * Rating 0 shows the prompt. Rating 5 adds " + " and the favourites text only when favourites
     * are enabled and the crew is already a favourite. Rating 4 shows the positive text, and 1 to
     * 3 show the negative text.
     */
    private fun updateRatingComment() {
        ratingChanged = true
        orderRating.post { orderRating.rating = rating.toFloat() }
        if (rating == 0) orderRatingComment
            .setText(R.string.finish_order_rating_comment)
        else if (rating == 5) {
            val mainText = getResources().getText(R.string.drivers_rating_positive_text)
            val secondaryText =
                if (CrewRepository.getInstance().isFavoritesEnabled() && "favourite" == favoriteKind
                ) " + " + getResources().getString(R.string.add_driver_to_favorites_text) else ""
            val text = mainText.toString() + secondaryText
            orderRatingComment.text = text
        } else if (rating == 4) {
            orderRatingComment.text = getResources().getText(
                R.string.drivers_rating_positive_text
            )
        } else if (rating < 4) {
            orderRatingComment.text = getResources().getText(
                R.string.negative_feedback_text
            )
        }
    }

    /**
     * Installs one of two rating listeners. The first is used when neither the blacklist nor
     * favourites is enabled. The second picks the comment text by stars and appends the favourites
     * hint at 5 whenever favourites are enabled. Both round the rating, apply it and update the
     * comment link. The method then sets photo and button visibility for the current rating.
     */
    override fun refreshViews() {
        if (!ratingChanged) orderRatingComment.setText(R.string.finish_order_rating_comment)

        if (!CrewRepository.getInstance().isBlackListEnabled() && !CrewRepository.getInstance().isFavoritesEnabled()) {
            orderRating.onRatingBarChangeListener = object : RatingBar.OnRatingBarChangeListener {
                override fun onRatingChanged(
                    ratingBar: RatingBar,
                    rating: Float, fromUser: Boolean
                ) {
                    // Fractional stars are rounded up, so 2.5 becomes 3 before the value is
                    // stored.
                    ratingBar.rating = ceil(rating.toDouble()).toFloat()
                    this@OrderFeedbackView.rating = ratingBar.rating.toInt()
                    orderRatingComment.text = getResources().getText(
                        R.string.drivers_rating_positive_text
                    )

                    applyRating(this@OrderFeedbackView.rating)
                    updateCommentLinkVisibility()
                }
            }
        } else {
            orderRating.onRatingBarChangeListener =
                object : RatingBar.OnRatingBarChangeListener {
                    override fun onRatingChanged(
                        ratingBar: RatingBar,
                        rating: Float, fromUser: Boolean
                    ) {
                        ratingChanged = true

                        ratingBar.rating = ceil(rating.toDouble()).toFloat()
                        this@OrderFeedbackView.rating = ratingBar.rating.toInt()

                        val selectedRating = this@OrderFeedbackView.rating
                        if (selectedRating == 5) {
                            val mainText =
                                getResources().getText(R.string.drivers_rating_positive_text)
                            val secondaryText =
                                if (CrewRepository.getInstance().isFavoritesEnabled()) " " + getResources().getString(R.string.add_driver_to_favorites_text) else ""
                            orderRatingComment.text = mainText.toString() + secondaryText
                        } else if (selectedRating == 4) {
                            orderRatingComment.text = getResources().getText(
                                R.string.drivers_rating_positive_text
                            )
                        } else if (selectedRating < 4) {
                            orderRatingComment.text = getResources().getText(
                                R.string.negative_feedback_text
                            )
                        }
                        applyRating(selectedRating)
                        updateCommentLinkVisibility()
                    }
                }
        }

        // Photos stay visible while any image is selected. With none selected, they show only for
        // a rating above 0.
        if (ImageCache.getInstance().selectedImages.isNullOrEmpty()) {
            if (rating <= 0) {
                hidePhotoViews()
            } else {
                showPhotoViews()
            }
        } else {
            showPhotoViews()
        }

        // 0 and 3 hide the button at once. The other bands first refresh the icon and text, then
        // animate the button in, but only when their feature is enabled.
        when (rating) {
            0, 3 -> universalButton.visibility = GONE

            1, 2 -> {
                if (CrewRepository.getInstance().isBlackListEnabled()) {
                    updateBlackButton()
                    animateButtonVisibility(universalButton, true)
                }
            }

            4, 5 -> {
                if (CrewRepository.getInstance().isFavoritesEnabled()) {
                    updateFavouriteButton()
                    animateButtonVisibility(universalButton, true)
                }
            }
        }
    }

    /**
     * Showing sets VISIBLE before scaling up to 1. Hiding scales down to 0 and sets GONE only in
     * the end action, so the shrink stays on screen for the whole 250 ms. view must not be null.
     */
    private fun animateButtonVisibility(view: View?, visible: Boolean) {
        if (visible) {
            view!!.visibility = VISIBLE
            view.animate().scaleX(1f).scaleY(1f).setDuration(250)
        } else {
            view!!.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(250)
                .withEndAction { view.visibility = GONE }
        }
    }

    /**
     * Finds how far the chip row overflows the screen, then nudges it so a partly hidden chip
     * hints at more. With a 1080 screen, 300 items and 16 margins, the remainders are 748, 448,
     * 148 and then -152. That last value overflows by more than half an item (150), so the loop
     * stops, and dx is capped at 150.
     */
    private fun scrollChoicesToFit() {
        var position: Int
        val itemWidth = getResources().getDimension(R.dimen.answer_item_width).toInt()
        val margins = getResources().getDimension(R.dimen.small_margin).toInt()

        val screenWidth = ScreenUtils.getScreenWidth()

        var remainder = 0
        // If no count up to 8 overflows by more than half an item, the remainder from 8 items is
        // used.
        for (i in 1..8) {
            position = i
            remainder = screenWidth - (itemWidth * position + margins * 2)
            if (remainder < 0 && abs(remainder) > itemWidth * 0.5) {
                break
            }
        }
        if (remainder < 0) {
            val dx =
                if (abs(remainder).toDouble() > itemWidth * 0.5) (itemWidth * 0.5).toInt() else abs(
                    remainder
                )
            // The handler is bound to the calling thread's looper, so this must run on a thread
            // that has one, such as the UI thread. The 100 ms delay lets the earlier
            // smoothScrollToPosition(0) start first.
            val loopForHandler = Looper.myLooper()!!
            val handler = Handler(loopForHandler)
            handler.postDelayed({ choiceRecyclerView.smoothScrollBy(dx, 0) }, 100)
        }
    }

    /**
     * Pairs each stub path with its data entry at the same index. Null lists or a size mismatch
     * give an empty list. Pairs with an empty side are dropped, so the result can be shorter than
     * the cache.
     */
    private val filesAdapterData: List<ItemPair?>
        get() {
            val paths = ImageCache.getInstance().selectedImagesStubs
            val data = ImageCache.getInstance().selectedImages

            val out: MutableList<ItemPair?> = ArrayList()

            if (paths == null || data == null || (paths.size != data.size)) {
                return out
            }

                for (i in 0..<data.size) {
                    val path = paths[i]
                    val dataFile = data[i]

                    if (path.isNotEmpty() && dataFile.isNotEmpty()) {
                        out.add(ItemPair(path, dataFile))
                    }
                }

            return out
        }

    /**
     * An active favourite shows the done text in the accent colour with a tinted heart. Otherwise
     * the plain heart and the toolbar colour are shown. Icons go through sizeDrawable because
     * setCompoundDrawables draws with the drawable's own bounds.
     */
    private fun updateFavouriteButton() {
        val favoriteIcon: Drawable?
        val favoriteActive = "favourite" == favoriteKind

        if (favoriteActive) {
            universalButton.setText(R.string.finish_order_add_crew_button_positive_done_text)
            if (context != null) {
                universalButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.accent
                    )
                )
            }
            val favoriteDoneIcon = BitmapUtils.getTintedDrawable(
                context,
                R.drawable.ic_favorite_list_done, R.color.favorite_heart_color
            )
            if (favoriteDoneIcon != null) {
                favoriteIcon = sizeDrawable(favoriteDoneIcon)
                universalButton.setCompoundDrawables(null, favoriteIcon, null, null)
            }
        } else {
            val favoriteIconDrawable = BitmapUtils.getDrawable(
                context, R.drawable.ic_favorite_list
            )
            if (favoriteIconDrawable != null) {
                favoriteIcon = sizeDrawable(favoriteIconDrawable)
                universalButton.setCompoundDrawables(null, favoriteIcon, null, null)
            }
            if (context != null) {
                universalButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.toolbar_title_text_color
                    )
                )
            }
            universalButton.setText(R.string.finish_order_add_crew_button_positive_text)
        }
    }

    /**
     * Mirrors updateFavouriteButton for "black". The done icon here is not tinted.
     */
    private fun updateBlackButton() {
        val blackIcon: Drawable?
        val blackActive = "black" == favoriteKind

        if (blackActive) {
            universalButton.setText(R.string.finish_order_add_crew_button_negative_done_text)
            if (context != null) {
                universalButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.accent
                    )
                )
            }
            val blackDoneIcon = BitmapUtils.getDrawable(context, R.drawable.ic_black_list_done)
            if (blackDoneIcon != null) {
                blackIcon = sizeDrawable(blackDoneIcon)
                universalButton.setCompoundDrawables(null, blackIcon, null, null)
            }
        } else {
            val blackIconDrawable = BitmapUtils.getDrawable(context, R.drawable.ic_black_list)
            if (blackIconDrawable != null) {
                blackIcon = sizeDrawable(blackIconDrawable)
                universalButton.setCompoundDrawables(null, blackIcon, null, null)
            }
            universalButton.setText(R.string.finish_order_add_crew_button_negative_text)
            if (context != null) {
                universalButton.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.toolbar_title_text_color
                    )
                )
            }
        }
    }

    /**
     * Builds a new adapter from the cache. Stacking from the end anchors the last photo, and the
     * final scroll brings the newest attachment into view. This view is the listener for photo
     * removal and clicks.
     */
    private fun setupPhotosRecycler() {
        val attachments = filesAdapterData
        selectedPhotosAdapter = SelectedPhotosAdapter(context)
        selectedPhotosAdapter.setItems(attachments)
        selectedPhotosRecycler.adapter = selectedPhotosAdapter
        val layoutManager = LinearLayoutManager(
            context,
            RecyclerView.HORIZONTAL, false
        )
        layoutManager.setStackFromEnd(true)
        selectedPhotosRecycler.layoutManager = layoutManager
        selectedPhotosAdapter.setListener(this)
        selectedPhotosAdapter.notifyDataSetChanged()
        selectedPhotosRecycler.scrollToPosition(attachments.size - 1)
    }

    /**
     * Bounds are (0, top, size, 1.3 × size). With size 40 and top 8 they are (0, 8, 40, 52), so
     * the icon is drawn 44 pixels tall below an 8-pixel gap.
     */
    private fun sizeDrawable(icon: Drawable?): Drawable? {
        if (icon != null) {
            val iconSize =
                getResources().getDimension(R.dimen.extra_medium_margin).toInt()
            val iconTopPadding = getResources().getDimension(R.dimen.small_margin).toInt()

            icon.setBounds(0, iconTopPadding, iconSize, (iconSize * 1.3f).toInt())
            return icon
        }
        return null
    }

    /**
     * Returning false lets the RatingBar still handle the touch. Once feedback is sent, returning
     * true consumes it. Press switches to the selected look, and release reverts to the unselected
     * look if the bar is still at 0.
     */
    private fun setupRatingTouch() {
        orderRating.setOnTouchListener(View.OnTouchListener { v: View?, event: MotionEvent ->
            if (!feedbackWasSent) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    showRatingSelected()
                } else if (event.action == MotionEvent.ACTION_UP) {
                    if (orderRating.rating == 0f) showRatingUnselected()
                    else showRatingSelected()
                }
                return@OnTouchListener false
            }
            true
        })
    }

    private fun showRatingSelected() {
        if (context != null) {
            orderRating.setProgressDrawableTiled(
                ContextCompat.getDrawable(
                    context, R.drawable.selected_rating_bar
                )
            )
        }
    }

    /**
     * The award link reuses the comment icon. It is made visible here, but setAwardClickHandler
     * can hide it again.
     */
    private fun setupCommentLinks() {
        commentLink.setTitle(R.string.order_comment_title)
        commentLink.setSubtitle(null)
        commentLink.setIcon(
            BitmapUtils.getDrawable(context, R.drawable.ic_user_comment)
        )

        commentLink.visibility = VISIBLE

        awardLink?.let {
            it.setTitle(R.string.award_screen_title)
            it.setSubtitle(null)
            it.setIcon(
                BitmapUtils.getDrawable(context, R.drawable.ic_user_comment)
            )

            it.visibility = VISIBLE
        }

        addPhotoTextView.setText(R.string.order_statistics_add_photo)
        sendCommentView.setText(R.string.fragment_referral_code_checked_button)
    }

    /**
     * The currency format from PaymentManager is applied to tipsAmount through String.format.
     * setClickableState receives true only when the amount is exactly 0.0.
     */
    private fun updateAwardLink() {
        awardLink ?: return

        awardLink!!.setTitle(R.string.finish_order_user_award_hint)

        if (tipsAmount > 0) {
            val paymentFormat = PaymentManager.getInstance().getCurrencyFormat()
            val formattedTip = String.format(paymentFormat!!, tipsAmount)
            awardLink!!.setSubtitle(formattedTip)
        } else {
            awardLink!!.setSubtitle(null)
        }

        awardLink!!.setClickableState(tipsAmount == 0.0)
    }

    private fun showRatingUnselected() {
        if (context != null) {
            orderRating.setProgressDrawableTiled(
                ContextCompat
                    .getDrawable(context, R.drawable.unselected_rating_bar)
            )
        }
    }

    /**
     * Does nothing when photo feedback is disabled, leaving the current visibility as it is. After
     * sending, only the photo list stays visible and the add link is hidden.
     */
    private fun showPhotoViews() {
        if (OrderFacade.getInstance().isPhotoFeedbackEnabled()) {
            addPhotoTextView.visibility = if (feedbackWasSent) GONE else VISIBLE
            selectedPhotosRecycler.visibility = VISIBLE
        }
    }

    /**
     * The dialog needs an AppCompatActivity context. With any other context nothing is shown and
     * nothing is toggled. Only the Yes button calls toggleBlack.
     */
    private fun confirmBlackList() {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            AlertDialogs.AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_black_dialog_message)
                .setPositiveButton(
                    R.string.app_yes
                ) { toggleBlack() }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag())
        }
    }

    /**
     * Same flow as confirmBlackList, calling toggleFavourite on Yes.
     */
    private fun confirmFavouriteList() {
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            AlertDialogs.AlertDialogBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.add_driver_to_white_dialog_message)
                .setPositiveButton(
                    R.string.app_yes
                ) { toggleFavourite() }
                .setNegativeButton(R.string.app_no, null)
                .setCancelable(true)
                .show(AlertDialogs.AlertDialogBuilder.generateTag())
        }
    }

    /**
     * Applies a star value in three steps. It clears stored choices when leaving a band, shows or
     * hides the chips, button and photos for that band, and then rebuilds the chip items. For
     * example, going from 4 to 5 keeps the selections, while going from 2 to 4 clears them. It
     * ends by recording previousRating and OrderFacade.currentRating, which setupChoices later
     * compares.
     */
    private fun applyRating(rating: Int) {
        ratingValue = rating
        val orderManager = OrderFacade.getInstance()

        // The tag is refreshed only when one of the two lists is enabled. Otherwise the button
        // keeps the tag from setupChoices.
        if (CrewRepository.getInstance().isFavoritesEnabled() || CrewRepository.getInstance().isBlackListEnabled()) {
            universalButton.tag = ratingValue
        }

        when (rating) {
            1, 2 -> {
                showRatingSelected()
                if (previousRating > 2) orderManager.clearFeedbackChoices(true)
                choicesChanged = true
                choiceRecyclerView.smoothScrollToPosition(0)

                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }

                if (CrewRepository.getInstance().isBlackListEnabled()) {
                    updateBlackButton()
                    animateButtonVisibility(universalButton, true)
                } else {
                    animateButtonVisibility(universalButton, false)
                }
                showPhotoViews()
            }

            3 -> {
                showRatingSelected()
                if (previousRating != 3) orderManager.clearFeedbackChoices(true)
                choicesChanged = true
                choiceRecyclerView.smoothScrollToPosition(0)

                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }

                if (CrewRepository.getInstance().isFavoritesEnabled() || CrewRepository.getInstance().isBlackListEnabled()) {
                    animateButtonVisibility(universalButton, false)
                }
                showPhotoViews()
                scrollChoicesToFit()
            }

            4, 5 -> {
                showRatingSelected()
                if (previousRating < 4) orderManager.clearFeedbackChoices(true)
                choicesChanged = true
                choiceRecyclerView.smoothScrollToPosition(0)

                if (choiceRecyclerView.visibility != VISIBLE) {
                    choiceRecyclerView.alpha = 0f
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                }

                if (CrewRepository.getInstance().isFavoritesEnabled()) {
                    updateFavouriteButton()
                    animateButtonVisibility(universalButton, true)
                }
                showPhotoViews()
            }

            // At 0 the chips stay or fade in only if requirements exist for 0 in requirement mode.
            // Otherwise they fade out, and INVISIBLE is set only when the fade ends.
            0 -> {
                showRatingUnselected()
                if (previousRating != 0) orderManager.clearFeedbackChoices(true)
                choicesChanged = true
                choiceRecyclerView.smoothScrollToPosition(0)

                if (!getRequirementsForRating(0).isEmpty() && orderManager.isFeedbackByRequirements()) {
                    if (choiceRecyclerView.visibility != VISIBLE) {
                        choiceRecyclerView.alpha = 0f
                        choiceRecyclerView.visibility = VISIBLE
                        choiceRecyclerView.animate().alpha(1f).setDuration(200).start()
                    }
                } else if (choiceRecyclerView.visibility != INVISIBLE) {
                    choiceRecyclerView.visibility = VISIBLE
                    choiceRecyclerView.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction { choiceRecyclerView.visibility = INVISIBLE }.start()
                }

                if (CrewRepository.getInstance().isFavoritesEnabled() || CrewRepository.getInstance().isBlackListEnabled()) {
                    animateButtonVisibility(universalButton, false)
                }

                // With no requirements for 0, the image cache is cleared. The check that follows
                // then finds no images and keeps the photo views hidden.
                if (getRequirementsForRating(0).isEmpty()) {
                    hidePhotoViews()
                    ImageCache.getInstance().clearCache()
                }

                if (ImageCache.getInstance().selectedImages != null) {
                    if (ImageCache.getInstance().selectedImages.isNotEmpty()) {
                        showPhotoViews()
                    } else {
                        hidePhotoViews()
                    }
                } else {
                    hidePhotoViews()
                }
            }
        }
        // In requirement mode the list is rebuilt for the new rating and stored, replacing
        // whatever OrderFacade held before.
        if (OrderFacade.getInstance().isFeedbackByRequirements()) {
            val requirements = getRequirementsForRating(rating)
            choiceAdapter.setItems(buildRequirementItems(requirements))

            orderManager.setFeedbackRequirements(requirements, true)
        } else {
            choiceAdapter.setItems(
                buildAnswerItems(
                    getChoicesForRating(
                        rating
                    )
                )
            )
        }
        previousRating = ratingValue
        choiceAdapter.setNeutralMode(rating == 3)
        choiceAdapter.notifyDataSetChanged()

        // Uses the rating field. The rating listeners set it to the same value they pass in, so
        // both sources agree.
        OrderFacade.getInstance().currentRating = this@OrderFeedbackView.rating
    }

    /**
     * Toggles between "black" and "usual". From "favourite" it goes to "black". The value is
     * written to the assigned crew so that a later resetFavoriteKind reads it back.
     */
    private fun toggleBlack() {
        favoriteKind =
            if ("black" == favoriteKind) "usual" else "black"
        if (historyItem != null && historyItem!!.assignedCrew != null) {
            historyItem!!.assignedCrew.favoriteKind = favoriteKind
        }

        updateBlackButton()
    }

    /**
     * Toggles between "favourite" and "usual". From "black" it goes to "favourite".
     */
    private fun toggleFavourite() {
        favoriteKind =
            if ("favourite" == favoriteKind) "usual" else "favourite"
        if (historyItem != null && historyItem!!.assignedCrew != null) {
            historyItem!!.assignedCrew.favoriteKind = favoriteKind
        }

        updateFavouriteButton()
    }

    /**
     * The comment link is shown for any nonzero rating. The listener is told only after the
     * animation ends.
     */
    private fun updateCommentLinkVisibility() {
        PinViewAnimations.setVisibleAnimated(
            commentLink,
            hasRating()
        ) { listener?.onCommentVisibilityChanged(!hasRating()) }
    }

    private fun hasRating(): Boolean {
        return rating != 0
    }

    /**
     * Rebuilds the list from the cache and marks images not in sendFiles as new. After 500 ms on
     * the main looper it scrolls to the last photo, giving the list time to lay out.
     */
    fun updateSelectedPhotos(sendFiles: MutableList<String>?) {
        val attachments = filesAdapterData

        selectedPhotosAdapter.setItems(attachments)

        val newImages = filterNewPhotos(sendFiles)

        selectedPhotosAdapter.setNewImages(newImages)

        selectedPhotosAdapter.notifyDataSetChanged()
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            if (!attachments.isEmpty()) {
                selectedPhotosRecycler.smoothScrollToPosition(attachments.size - 1)
            }
        }, 500)
    }

    /**
     * A null handler still installs a click listener, which then does nothing.
     */
    fun setSendCommentHandler(handler: (() -> Unit)?) {
        sendCommentView.setOnClickListener({ v: View? -> handler?.invoke() })
    }

    /**
     * A null handler hides the award link. Without an award link the call does nothing.
     */
    fun setAwardClickHandler(handler: (() -> Unit)?) {
        awardLink?.let {
            it.visibility = if (handler != null) View.VISIBLE else View.GONE
            it.getClickable()?.setOnClickListener { v: View? -> handler?.invoke() }
        }
    }

    /**
     * The index is checked against the cache's size before removing. The adapter is refilled from
     * the cache after the removal, so the two stay in step.
     */
    override fun onPhotoRemoved(index: Int) {
        val items: List<String> = ImageCache.getInstance().selectedImages
        if (index < items.size) {
            ImageCache.getInstance().removeItem(index)
            val paths: List<String?> = ImageCache.getInstance()
                .selectedImagesStubs
            selectedPhotosAdapter.setItems(filesAdapterData)
            selectedPhotosAdapter.notifyItemRemoved(index)
            selectedPhotosAdapter.notifyItemRangeChanged(index, paths.size)
        }
    }

    /**
     * The path is looked up in the cache by position. An empty path or an out-of-range position is
     * ignored.
     */
    override fun onPhotoClicked(position: Int) {
        val items: List<String> = ImageCache.getInstance().selectedImages
        if (position < items.size) {
            val path = items[position]
            if (path.isNotEmpty()) {
                showImageClickHandler?.invoke(path)
            }
        }
    }

    /** The history screen opens a photo by its position among the selected images. */
    @JvmName("setShowImageIndexClickHandler")
    fun setShowImageClickHandler(handler: (Int) -> Unit) {
        // indexOf gives the first match for a duplicated path and -1 when the path is no longer
        // cached.
        showImageClickHandler = { path -> handler(ImageCache.getInstance().selectedImages.indexOf(path)) }
    }

    /** A sent feedback shows as it was sent (its rating, its comment), with nothing left to add or send. */
    @JvmName("markFeedbackWasSent")
    fun setFeedbackWasSent(wasSent: Boolean) {
        feedbackWasSent = wasSent
        // History feedback is applied only when wasSent is true and the history item has feedback.
        // A null comment falls back to the default title through setCommentText.
        historyItem?.feedback?.takeIf { wasSent }?.let {
            rating = it.rating
            updateRatingComment()
            setCommentText(it.comment ?: "")
        }
        sendCommentView.visibility = if (wasSent) GONE else VISIBLE
        commentLink.setClickableState(!wasSent)
        universalButton.isEnabled = !wasSent
        if (wasSent) addPhotoTextView.visibility = GONE
    }

    fun setCommentClickHandler(handler: (() -> Unit)?) {
        commentLink.getClickable()
            .setOnClickListener { v: View? -> handler?.invoke() }
    }

    fun setAddPhotoLinkHandler(handler: (() -> Unit)?) {
        addPhotoTextView.setOnClickListener { v: View? ->
            handler?.invoke()
        }
    }

    /**
     * An empty string restores the default comment title instead of showing a blank one.
     */
    fun setCommentText(text: String) {
        if (text.isNotEmpty()) commentLink.setTitle(text)
        else commentLink.setTitle(R.string.order_comment_title)
    }

    /**
     * State is zeroed before the setup calls because setupChoices reads rating. The image cache is
     * cleared before the photo list is rebuilt.
     */
    fun reset() {
        // -1 makes the next applyRating behave as the first one after a reset.
        previousRating = -1
        ratingValue = -1
        rating = 0

        feedbackWasSent = false
        choicesChanged = false

        orderRating.rating = 0f
        orderRatingComment.text = null

        selectedPhotosAdapter.setItems(null)

        // The owner must set the listener again after reset.
        listener = null

        setupCommentLinks()
        setupUniversalButton()
        setupChoices()
        ImageCache.getInstance().clearItems()
        setupPhotosRecycler()
    }

    /**
     * Resolves favoriteKind before anything reads it, rebuilds the button and chips for the
     * current rating, and then re-reads favoriteKind. After that it restores touch handling and
     * photos, and finally the comment and award links, which depend on rating and tipsAmount.
     */
    override fun updateView() {
        resetFavoriteKind()
        setupUniversalButton()
        setupChoices()
        loadFavoriteKind()
        setupRatingTouch()
        setupPhotosRecycler()

        updateCommentLinkVisibility()
        updateAwardLink()
    }

    /**
     * refreshViews installs the rating listener and the visibilities first. updateRatingComment
     * then writes the text for the current rating and marks ratingChanged.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshViews()
        updateRatingComment()
    }
}
