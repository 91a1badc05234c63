/*
 * Robolectric tests cover the community screens: the post feed, tag lists, post details with their
 * comments, the post editor and the follow list. They run against the StubServer that TestSupport
 * provides. fresh() resets QUtils to an empty InitBean and User, then drains the pending started
 * intents so none is read as this test's. Most tests call TestSupport.server() first and log in
 * when the action needs an account. They then tap views and check toasts, adapter data, started
 * intents or the server's JSON read under its lock. The later tests copy seed records to make
 * extra pages, and use failNext to check that a failed page or refresh can be asked for again.
 */
package com.valretro.app.area

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.valretro.app.R
import com.valretro.app.TestSupport
import com.valretro.app.TestSupport.awaitStarted
import com.valretro.app.TestSupport.idleUntil
import com.valretro.app.bean.InitBean
import com.valretro.app.bean.User
import com.valretro.app.server.StubServer
import com.valretro.app.ui.activity.AddPostsActivity
import com.valretro.app.ui.activity.CommentDetailsActivity1
import com.valretro.app.ui.activity.MainActivity
import com.valretro.app.ui.activity.MyFansCollectActivity
import com.valretro.app.ui.activity.PostsDetailActivity
import com.valretro.app.ui.activity.PostsListActivity
import com.valretro.app.ui.activity.PostsUserListActivity
import com.valretro.app.ui.adapter.CommentAdapter1
import com.valretro.app.ui.adapter.PostsAdapter
import com.valretro.app.ui.fragment.FragmentCommunity
import com.valretro.app.utils.QUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** Area H, the community: H1 to H16. */
@RunWith(RobolectricTestRunner::class)
class CommunityTest {
    /**
     * A getter, so each access reads the application of the Robolectric environment running the
     * current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Empty InitBean and User replace whatever the previous test left in these shared static
        // fields.
        QUtils.initBean = InitBean()
        QUtils.user = User()
        // Pops started intents until nextStarted returns null, so later awaitStarted and
        // nextStarted calls only see intents this test caused.
        while (TestSupport.nextStarted() != null) { }
    }

    /**
     * Launches MainActivity, switches to the rb_ranking tab, and waits for the FragmentCommunity
     * and its view to exist. It returns the activity and the posts list once the list has at least
     * one child laid out.
     */
    private fun feed(): Pair<MainActivity, RecyclerView> {
        val main = TestSupport.launch(MainActivity::class.java)
        main.findViewById<RadioGroup>(R.id.layout_rg).check(R.id.rb_ranking)
        var frag: FragmentCommunity? = null
        // The also block records the fragment while the condition is polled, so frag is set once
        // the wait succeeds and the !! below holds.
        assertTrue(idleUntil { main.supportFragmentManager.fragments.firstOrNull { it is FragmentCommunity }?.also { frag = it as FragmentCommunity }?.view != null })
        val rv = frag!!.rootView!!.findViewById<RecyclerView>(R.id.posts_rv)
        assertTrue(idleUntil { rv.childCount > 0 })
        return main to rv
    }

    /**
     * Waits both for comment data and for the first row to be laid out with its btn_more, because
     * rowView reads child 0 directly.
     */
    private fun detail(id: String = "801"): PostsDetailActivity {
        val a = TestSupport.launch(PostsDetailActivity::class.java, Intent(app, PostsDetailActivity::class.java).putExtra("id", id))
        val rv = a.findViewById<RecyclerView>(R.id.comment_rv)
        assertTrue(idleUntil { (rv.adapter as CommentAdapter1).data.isNotEmpty() && rv.getChildAt(0)?.findViewById<View>(R.id.btn_more) != null })
        return a
    }

    /**
     * Always child 0 of the comment list; on post 801 that row is comment 903.
     */
    private fun rowView(a: PostsDetailActivity, id: Int): View =
        a.findViewById<RecyclerView>(R.id.comment_rv).getChildAt(0).findViewById(id)

    /**
     * Unlike the helper in CommentsTest, this one asserts itself, so callers need no assertTrue.
     */
    private fun toast(text: String) = assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() == text })

    /**
     * Fills the popup input and taps its send button; the caller's earlier tap must already have
     * opened the popup.
     */
    private fun send(a: android.app.Activity, text: String) {
        val edit = a.window.decorView.findViewById<EditText>(R.id.popup_input_edit)
        edit.setText(text)
        a.window.decorView.findViewById<TextView>(R.id.popup_input_send).performClick()
    }

    /**
     * A deep-copied snapshot of all comments, read under the server lock.
     */
    private fun comments(): List<JsonObject> = synchronized(StubServer.get().lock()) {
        StubServer.get().state().getAsJsonArray("comments").map { it.asJsonObject.deepCopy() }
    }

    @Test
    fun h1_feedLoadsWhenTheAdRequestFails() {
        // Only the adsIndex request fails; the feed still loads its three posts.
        TestSupport.server().failNext("adsIndex", "boom")
        val (_, rv) = feed()
        assertTrue(idleUntil { rv.adapter!!.itemCount == 3 })
        assertTrue((rv.adapter as PostsAdapter).data.any { it.name == "长安月太好看了" })
    }

    @Test
    fun h1_pullingTheFeedDownShowsANewPost() {
        val server = TestSupport.server()
        val (_, rv) = feed()
        assertTrue(idleUntil { rv.adapter!!.itemCount == 3 })
        synchronized(server.lock()) {
            val posts = server.state().getAsJsonArray("posts")
            // Copies the first post under id 811 straight into storage. The feed cannot show it
            // until it reloads, so the pull-down is what turns 3 rows into 4.
            posts.add(posts[0].deepCopy().asJsonObject.apply { addProperty("id", 811) })
        }
        TestSupport.pullDown(rv)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 4 })
    }

    @Test
    fun h1_likeOnThePostShowsInTheFeedAfterReturning() {
        TestSupport.server()
        TestSupport.loginAs()
        val (_, rv) = feed()
        val posts = (rv.adapter as PostsAdapter).data
        assertTrue(idleUntil { posts.any { it.id == "801" } })
        val before = posts.first { it.id == "801" }.zan
        // Built with Robolectric directly rather than TestSupport.launch, so the test holds the
        // controller and can pause, stop and destroy the detail screen afterwards.
        val c = org.robolectric.Robolectric.buildActivity(PostsDetailActivity::class.java,
            Intent(app, PostsDetailActivity::class.java).putExtra("id", "801")).setup()
        val like = c.get().findViewById<TextView>(R.id.tv_like_count)
        // The count matching the feed's zan for 801 shows the detail has loaded the same post.
        assertTrue(idleUntil { like.text.toString() == before.toString() })
        c.get().findViewById<View>(R.id.iv_like).performClick()
        toast("操作成功")
        c.pause().stop().destroy()
        // Once the detail is destroyed, the feed's data for post 801 reads one more like than
        // before, without a manual refresh.
        assertTrue(idleUntil { (rv.adapter as PostsAdapter).data.first { it.id == "801" }.zan == before + 1 })
    }

    @Test
    fun h2_tagListShowsTheTagsPostsSortedByLikes() {
        TestSupport.server()
        val (main, _) = feed()
        val tags = main.supportFragmentManager.fragments.first { it is FragmentCommunity }.view!!.findViewById<RecyclerView>(R.id.tags_rv)
        assertTrue(idleUntil { tags.childCount > 0 })
        tags.getChildAt(0).performClick()
        // The tag tap only records the intent; it is launched by hand on the next lines.
        val intent = awaitStarted()!!
        assertEquals(PostsListActivity::class.java.name, intent.component!!.className)
        val list = TestSupport.launch(PostsListActivity::class.java, intent)
        val rv = list.findViewById<RecyclerView>(R.id.posts_rv)
        // The count label starting with 帖子： shows the tag's posts have loaded.
        assertTrue(idleUntil { list.findViewById<TextView>(R.id.tv_posts_count).text.startsWith("帖子：") })
        assertEquals(1, rv.adapter!!.itemCount)
        assertEquals("#影视杂谈", list.findViewById<TextView>(R.id.tv_tag).text.toString())
        assertTrue(TestSupport.onScreen(list.findViewById(R.id.btn_reco)))
        list.findViewById<View>(R.id.btn_reco).performClick()
        // btn_reco switches to the likes order: line_reco becomes visible and the list still holds
        // its one post.
        assertTrue(idleUntil { list.findViewById<View>(R.id.line_reco).visibility == View.VISIBLE && rv.adapter!!.itemCount == 1 })
    }

    @Test
    fun h3_feedRowOpensThePostWithItsContent() {
        TestSupport.server()
        val (_, rv) = feed()
        // Row 0 opens PostsDetailActivity; the started intent is launched to check it shows the
        // post's title.
        rv.getChildAt(0).performClick()
        val intent = awaitStarted()!!
        assertEquals(PostsDetailActivity::class.java.name, intent.component!!.className)
        val a = TestSupport.launch(PostsDetailActivity::class.java, intent)
        assertTrue(idleUntil { a.findViewById<TextView>(R.id.tv_title).text.isNotEmpty() })
        assertEquals("帖子详情", a.findViewById<TextView>(R.id.top_title).text.toString())
    }

    @Test
    fun h3_pinnedPostShowsItsBadge() {
        TestSupport.server()
        // Post 802 is pinned, so its detail shows the 置顶 badge.
        val a = TestSupport.launch(PostsDetailActivity::class.java, Intent(app, PostsDetailActivity::class.java).putExtra("id", "802"))
        val badge = a.findViewById<TextView>(R.id.tv_zhiding)
        assertTrue(idleUntil { badge.isShown })
        assertEquals("置顶", badge.text.toString())
        assertTrue(TestSupport.onScreen(badge))
    }

    @Test
    fun h4_postShowsItsComments() {
        TestSupport.server()
        val a = detail()
        // Post 801 has one comment, 903.
        assertEquals(1, a.findViewById<RecyclerView>(R.id.comment_rv).adapter!!.itemCount)
        assertEquals("长安月太好看了", a.findViewById<TextView>(R.id.tv_title).text.toString())
    }

    @Test
    fun h5_commentOnThePostReloadsIt() {
        TestSupport.server()
        TestSupport.loginAs()
        val a = detail()
        a.findViewById<View>(R.id.send_comment_layout).performClick()
        send(a, "说得好")
        toast("提交成功")
        // Gson's get returns null for a missing field, so comments without a bid are skipped
        // rather than throwing.
        assertTrue(comments().any { it.get("bid")?.asLong == 801L && it.get("text").asString == "说得好" })
        val rv = a.findViewById<RecyclerView>(R.id.comment_rv)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 2 })
        // tv_content is looked up from the root view of top_title, the whole window, and still
        // shows the post's text after the reload.
        assertEquals("第三集的反转没想到，大家怎么看？", a.findViewById<View>(R.id.top_title).rootView
            .findViewById<TextView>(R.id.tv_content).text.toString())
        // The count label uses full-width parentheses: 全部评论（2）.
        assertEquals("全部评论（2）", a.findViewById<TextView>(R.id.tv_count).text.toString())
    }

    @Test
    fun h6_replyToAComment() {
        TestSupport.server()
        TestSupport.loginAs()
        val a = detail()
        // The reply button on row 903 opens the popup input for an answer to that comment.
        rowView(a, R.id.btn_send_comment).performClick()
        send(a, "同意")
        toast("提交成功")
        // The reply stores its parent 903 in fid.
        assertTrue(comments().any { it.get("fid")?.asLong == 903L && it.get("text").asString == "同意" })
    }

    @Test
    fun h7_likeAndUnlikeThePost() {
        TestSupport.server()
        TestSupport.loginAs()
        val a = detail()
        val count = a.findViewById<TextView>(R.id.tv_like_count)
        // The like count is read as an integer before the first tap, so both taps are checked
        // against it.
        val before = count.text.toString().toInt()
        a.findViewById<View>(R.id.iv_like).performClick()
        assertTrue(idleUntil { count.text.toString() == (before + 1).toString() })
        a.findViewById<View>(R.id.iv_like).performClick()
        // The second tap removes the like, and the count returns to its starting value.
        assertTrue(idleUntil { count.text.toString() == before.toString() })
        toast("操作成功")
    }

    @Test
    fun h8_likeAComment() {
        TestSupport.server()
        TestSupport.loginAs()
        val a = detail()
        rowView(a, R.id.iv_like).performClick()
        toast("操作成功")
        // Comment 903 starts with one like, so the row shows 2 after the tap and its zans holds
        // two entries.
        assertTrue(idleUntil { (rowView(a, R.id.item_tv_like_num) as TextView).text.toString() == "2" })
        assertEquals(2, comments().first { it.get("cid").asLong == 903L }.getAsJsonArray("zans").size())
    }

    @Test
    fun h9_deleteOwnComment() {
        TestSupport.server()
        // For this account, btn_more's menu on 903 offers 删除, which removes the comment from
        // storage and from the list.
        TestSupport.loginAs("13800000002")
        val a = detail()
        rowView(a, R.id.btn_more).performClick()
        findText(a.window.decorView, "删除")!!.performClick()
        toast("操作成功")
        assertTrue(comments().none { it.get("cid").asLong == 903L })
        assertTrue(idleUntil { (a.findViewById<RecyclerView>(R.id.comment_rv).adapter as CommentAdapter1).data.isEmpty() })
    }

    /**
     * Depth-first search of the view tree. It returns the first TextView whose text equals the
     * given text exactly, or null when none matches.
     */
    private fun findText(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) return v
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) findText(v.getChildAt(i), text)?.let { return it }
        return null
    }

    @Test
    fun h10_followThePostsAuthor() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        val a = detail()
        val btn = a.findViewById<TextView>(R.id.btn_collect)
        assertEquals("关注", btn.text.toString())
        btn.performClick()
        assertTrue(idleUntil { btn.text.toString() == "已关注" })
        // Following stores a follows record with uid 1 and fid 2, which is the post's author, as
        // h12 shows.
        assertTrue(synchronized(server.lock()) { server.state().getAsJsonArray("follows").any { it.asJsonObject.get("uid").asLong == 1L && it.asJsonObject.get("fid").asLong == 2L } })
    }

    @Test
    fun h11_sharePostOffersAChooser() {
        TestSupport.server()
        val a = detail()
        a.findViewById<View>(R.id.btn_share).performClick()
        // Sharing starts an ACTION_CHOOSER intent instead of a specific app.
        assertEquals(Intent.ACTION_CHOOSER, awaitStarted()!!.action)
    }

    @Test
    fun h12_authorOpensTheUsersPage() {
        TestSupport.server()
        val a = detail()
        a.findViewById<View>(R.id.tv_name).performClick()
        val intent = awaitStarted()!!
        assertEquals(PostsUserListActivity::class.java.name, intent.component!!.className)
        // The author's page is opened with uid as a String extra, 2 for post 801.
        assertEquals("2", intent.getStringExtra("uid"))
        val page = TestSupport.launch(PostsUserListActivity::class.java, intent)
        val rv = page.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { (rv.adapter as PostsAdapter).data.any { it.name == "长安月太好看了" } })
    }

    @Test
    fun h13_publishAPostRefreshesTheFeed() {
        TestSupport.server()
        TestSupport.loginAs()
        val (main, rv) = feed()
        val button = main.supportFragmentManager.fragments.first { it is FragmentCommunity }.view!!.findViewById<View>(R.id.btn_add)
        // The add button is checked for being on screen before it is tapped.
        assertTrue(TestSupport.onScreen(button))
        button.performClick()
        val intent = awaitStarted()!!
        assertEquals(AddPostsActivity::class.java.name, intent.component!!.className)
        val add = TestSupport.launch(AddPostsActivity::class.java, intent)
        val labels = add.findViewById<com.donkingliang.labels.LabelsView>(R.id.labels_view)
        assertTrue(idleUntil { labels.childCount > 0 })
        add.findViewById<EditText>(R.id.ed_title).setText("新帖")
        add.findViewById<EditText>(R.id.ed_content).setText("内容")
        // The counter shows the two characters of 内容 against a 300 limit.
        assertEquals("2/300", add.findViewById<TextView>(R.id.tv_num).text.toString())
        // Picks the second tag; publishing with a tag selected succeeds, finishes the editor and
        // adds the post to the feed, which grows from 3 to 4.
        labels.getChildAt(1).performClick()
        add.findViewById<View>(R.id.top_right1_text).performClick()
        toast("发布成功")
        assertTrue(add.isFinishing)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 4 })
    }

    @Test
    fun h13_picturesChosenBeforeGoAsMultipart() {
        TestSupport.server()
        TestSupport.loginAs()
        // Writes two 64-byte files to the cache directory and passes them as LocalMedia in a
        // bundle under selectorList.
        val files = (1..2).map { java.io.File(app.cacheDir, "p$it.png").apply { writeBytes(ByteArray(64) { b -> b.toByte() }) } }
        val state = android.os.Bundle().apply { putParcelableArrayList("selectorList", ArrayList(files.map {
            com.luck.picture.lib.entity.LocalMedia().apply { path = it.path; realPath = it.path } })) }
        // create(state) and postCreate(state) hand the bundle to the editor as saved state, so its
        // grid starts with the two pictures without opening the gallery.
        val add = org.robolectric.Robolectric.buildActivity(AddPostsActivity::class.java).create(state).start().postCreate(state).resume().visible().get()
        assertEquals(2, publishPictures(add))
    }

    /** Publishes a post from [add] under its first tag; the number of pictures the server got. */
    private fun publishPictures(add: AddPostsActivity): Int {
        val labels = add.findViewById<com.donkingliang.labels.LabelsView>(R.id.labels_view)
        assertTrue(idleUntil { labels.childCount > 0 })
        labels.getChildAt(0).performClick()
        add.findViewById<EditText>(R.id.ed_title).setText("有图")
        add.findViewById<EditText>(R.id.ed_content).setText("两张")
        add.findViewById<View>(R.id.top_right1_text).performClick()
        toast("发布成功")
        val server = StubServer.get()
        // Reads the pics array of the last post in storage, the one just published.
        return synchronized(server.lock()) { server.state().getAsJsonArray("posts").last().asJsonObject.getAsJsonArray("pics").size() }
    }

    @Test
    fun h13_aPictureRemovedFromTheGridIsNotSent() {
        TestSupport.server()
        TestSupport.loginAs()
        val add = TestSupport.launch(AddPostsActivity::class.java)
        val grid = add.findViewById<RecyclerView>(R.id.pic_rv)
        TestSupport.idleFor(1000) // past the gallery's double-tap guard
        grid.getChildAt(0).performClick() // the add cell opens the gallery, which returns three pictures
        // Calls the picture selector's result listener directly with three files, in place of a
        // pick in the gallery.
        com.luck.picture.lib.config.SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(ArrayList((1..3).map {
            val f = java.io.File(app.cacheDir, "r$it.png").apply { writeBytes(ByteArray(64) { b -> b.toByte() }) }
            com.luck.picture.lib.entity.LocalMedia().apply { path = f.path; realPath = f.path } }))
        // Four cells: the three pictures plus the add cell.
        assertTrue(idleUntil { grid.childCount == 4 })
        // Deletes the picture in cell 1, so two of the three are uploaded.
        grid.getChildAt(1).findViewById<View>(R.id.grid_image_del).performClick()
        assertEquals(2, publishPictures(add))
    }

    @Test
    fun h14_feedAdOpensABrowserChooser() {
        val server = TestSupport.server()
        synchronized(server.lock()) {
            val posts = server.state().getAsJsonArray("posts")
            // Adds copies with ids 811 and 812, giving five posts.
            for (i in 1..2) posts.add(posts[0].deepCopy().asJsonObject.apply { addProperty("id", 810 + i) })
        }
        TestSupport.installBrowser()
        val (_, rv) = feed()
        // Five posts plus one ad row make six items, and the ad's iv_ad is in position 5.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 6 })
        // Position 5 may be off screen, so the list is scrolled and the test waits for its holder.
        rv.scrollToPosition(5)
        assertTrue(idleUntil { rv.findViewHolderForAdapterPosition(5) != null })
        rv.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.iv_ad).performClick()
        assertEquals(Intent.ACTION_CHOOSER, awaitStarted()!!.action)
        // The tap also records a click on ad 4, whose click count reaches 1; the wait covers the
        // request finishing after the chooser starts.
        assertTrue(idleUntil { synchronized(server.lock()) { server.state().getAsJsonArray("ads").map { it.asJsonObject }
            .first { it.get("id").asString == "4" }.get("click")?.asLong == 1L } })
    }

    @Test
    fun h15_commentOpensItsReplies() {
        TestSupport.server()
        val a = detail()
        rowView(a, R.id.tv_content).performClick()
        val intent = awaitStarted()!!
        assertEquals(CommentDetailsActivity1::class.java.name, intent.component!!.className)
        // The comment's id, 903, goes as an Int extra named id.
        assertEquals(903, intent.getIntExtra("id", 0))
    }

    @Test
    fun h16_myFollowsListAndUnfollow() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        // type 0 opens the follows list, titled 我的关注.
        val a = TestSupport.launch(MyFansCollectActivity::class.java, Intent(app, MyFansCollectActivity::class.java).putExtra("type", 0))
        assertEquals("我的关注", a.findViewById<TextView>(R.id.top_title).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        assertTrue(idleUntil { rv.childCount == 1 })
        rv.getChildAt(0).findViewById<View>(R.id.btn_collect).performClick()
        toast("操作成功")
        // Unfollowing leaves no follows record with uid 1.
        assertTrue(synchronized(server.lock()) { server.state().getAsJsonArray("follows").none { it.asJsonObject.get("uid").asLong == 1L } })
    }

    /** Adds [n] copies of the first record of [table] whose [key] is [value], as ids [first], [first]+1, ... */
    private fun copies(table: String, key: String, value: Long, n: Int, first: Long) {
        val server = StubServer.get()
        synchronized(server.lock()) {
            val all = server.state().getAsJsonArray(table)
            // The seed is the first record whose key matches; first throws if none does.
            val seed = all.map { it.asJsonObject }.first { it.get(key).asLong == value }
            for (i in 0 until n) all.add(seed.deepCopy().apply {
                // Times count down from the seed's t, or from 0 when t is missing. For posts with
                // value 801, n 10 and first 820, ids run 820 to 829 and times from t minus 1000 to
                // t minus 10000.
                addProperty(key, first + i); addProperty("id", first + i); addProperty("t", (seed.get("t")?.asLong ?: 0L) - 1000L * (i + 1)) })
        }
    }

    /** Pulls [refresh] up to load more (or down to refresh) and waits until it has settled again. */
    private fun settle(refresh: com.scwang.smart.refresh.layout.SmartRefreshLayout, more: Boolean = true) {
        if (more) refresh.autoLoadMore() else refresh.autoRefresh()
        TestSupport.idleFor(300)
        assertTrue(idleUntil { refresh.state == com.scwang.smart.refresh.layout.constant.RefreshState.None })
        // The second 300 ms after the footer closes lets the adapter apply the results before the
        // caller counts rows.
        TestSupport.idleFor(300)
    }

    @Test
    fun h1_aFailedLoadMoreOfTheFeedIsAskedAgain() {
        val server = TestSupport.server()
        copies("posts", "id", 801, 10, 820) // 13 posts: 10 (and two ads), then 3
        val (main, rv) = feed()
        // The first page shows 10 posts with two ad rows mixed in, 12 items.
        assertTrue(idleUntil { rv.adapter!!.itemCount == 12 })
        server.failNext("bbsDataList", "网络异常")
        val refresh = main.supportFragmentManager.fragments.first { it is FragmentCommunity }.view!!.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refresh)
        settle(refresh)
        settle(refresh)
        // After the retried page, 13 posts and the same two ads make 15 items.
        assertEquals(15, rv.adapter!!.itemCount)
    }

    @Test
    fun h2_aFailedLoadMoreOfATagIsAskedAgain() {
        val server = TestSupport.server()
        copies("posts", "id", 801, 10, 820) // 11 posts under tag 1: 10, then 1
        // The tag bean is built here and passed as the datas extra, so the list opens without
        // going through the feed.
        val tag = com.valretro.app.bean.PostsTagsBean().apply { id = "1"; name = "影视杂谈"; pic = "" }
        val list = TestSupport.launch(PostsListActivity::class.java, Intent(app, PostsListActivity::class.java).putExtra("datas", tag))
        val rv = list.findViewById<RecyclerView>(R.id.posts_rv)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 10 })
        server.failNext("bbsDataList", "网络异常")
        settle(list.findViewById(R.id.refresh))
        settle(list.findViewById(R.id.refresh))
        assertEquals(11, rv.adapter!!.itemCount)
    }

    @Test
    fun h3_h4_tapsOnAPostThatFailedToLoadAndAFailedLoadMoreOfItsComments() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        // The detail load of 801 fails, so the taps below on follow, like, share, author and tag
        // start no activity.
        server.failNext("bbsDataInfo", "网络异常")
        val failed = TestSupport.launch(PostsDetailActivity::class.java, Intent(app, PostsDetailActivity::class.java).putExtra("id", "801"))
        TestSupport.idleFor(300)
        for (id in listOf(R.id.btn_collect, R.id.iv_like, R.id.btn_share, R.id.tv_name, R.id.tv_tag)) failed.findViewById<View>(id).performClick()
        TestSupport.idleFor(300)
        assertEquals(null, TestSupport.nextStarted())

        copies("comments", "cid", 903, 8, 960) // 9 comments on the post: 7, then 2
        val a = detail()
        val rv = a.findViewById<RecyclerView>(R.id.comment_rv)
        // detail() has already waited for rows, so the first page of 7 is checked at once.
        assertEquals(7, rv.adapter!!.itemCount)
        server.failNext("getCommentIndex", "网络异常")
        // The first settle meets the failed getCommentIndex; the second brings the remaining 2.
        settle(a.findViewById(R.id.refresh))
        settle(a.findViewById(R.id.refresh))
        assertEquals(9, rv.adapter!!.itemCount)
    }

    @Test
    fun h16_myFollowsGoOnAfterAFailedPageOrRefresh() {
        val server = TestSupport.server()
        TestSupport.loginAs()
        copies("follows", "id", 992, 10, 1000) // 11 people I follow: 10, then 1
        val a = TestSupport.launch(MyFansCollectActivity::class.java, Intent(app, MyFansCollectActivity::class.java).putExtra("type", 0))
        val rv = a.findViewById<RecyclerView>(R.id.recyclerview)
        val refresh = a.findViewById<com.scwang.smart.refresh.layout.SmartRefreshLayout>(R.id.refresh)
        assertTrue(idleUntil { rv.adapter!!.itemCount == 10 })
        server.failNext("fansFunco", "网络异常")
        // The first settle meets the failed fansFunco call; the second brings the 11th follow.
        settle(refresh)
        settle(refresh)
        assertEquals(11, rv.adapter!!.itemCount)
        // A failed refresh keeps the list and its page: loading more then brings nothing twice.
        server.failNext("fansFunco", "网络异常")
        // more = false triggers autoRefresh, which meets the second failNext.
        settle(refresh, more = false)
        settle(refresh)
        assertEquals(11, rv.adapter!!.itemCount)
    }
}
