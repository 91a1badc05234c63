/*
 * Shows the community feed: a horizontal row of post tags and a vertical, paged list of posts with
 * banner ads spliced in, plus like, follow, share and navigation actions on each row. Loading
 * always goes through ads first: getAds stores the ad response in adsIndexBean and only then calls
 * getListData(0) (a failed or empty ad reply clears it and loads the list without ads), whose
 * pages pass through addAdsDatas, which reads that field. Pull-to-refresh
 * and the non-follow branch of dealMessage take the same path, while load-more calls
 * getListData(1) directly. postsDatas is the list behind postsAdapter, and the like and follow
 * callbacks edit its items in place and then redraw. initView sets up layout managers and refresh
 * listeners, and initData builds the adapters and starts the tag and ad requests.
 */
package com.valretro.app.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.valretro.app.R
import com.valretro.app.bean.AdsIndexBean
import com.valretro.app.bean.BaseBean
import com.valretro.app.bean.PostsBean
import com.valretro.app.bean.PostsTagsBean
import com.valretro.app.net.RClient
import com.valretro.app.net.ResponseCallBack
import com.valretro.app.ui.activity.AddPostsActivity
import com.valretro.app.ui.activity.LoginActivity
import com.valretro.app.ui.activity.PostsDetailActivity
import com.valretro.app.ui.activity.PostsListActivity
import com.valretro.app.ui.activity.PostsUserListActivity
import com.valretro.app.ui.adapter.ItemClickListener
import com.valretro.app.ui.adapter.PostsAdapter
import com.valretro.app.ui.adapter.PostsTagsAdapter
import com.valretro.app.ui.base.BaseFragment
import com.valretro.app.utils.Logger
import com.valretro.app.utils.QUtils
import com.valretro.app.utils.ShareUtil
import com.valretro.app.utils.ToastUtils
import me.jessyan.retrofiturlmanager.RetrofitUrlManager

class FragmentCommunity : BaseFragment() {

    /**
     * Replaced wholesale by the tags response; the tag click handler reads it by adapter position.
     */
    var postsTagsDatas : MutableList<PostsTagsBean>? = null
    var postsTagsAdapter : PostsTagsAdapter? = null

    /**
     * Feed rows, posts and inserted ad rows mixed, so adapter positions index straight into it.
     */
    var postsDatas : MutableList<PostsBean>? = null
    var postsAdapter : PostsAdapter? = null
    /**
     * Last requested page; getListData resets it to 1 on refresh and increments it before each
     * load-more request, and a failed request puts it back.
     */
    var page : Int = 1

    /**
     * Ad set from the last successful getAds call; addAdsDatas draws banners from its heng list.
     */
    var adsIndexBean:AdsIndexBean? = null

    override fun addHandler(): String {
        return "community"
    }

    /**
     * With arg1 > 0, obj must be a PostsBean carrying a new follow state; otherwise the whole feed
     * is reloaded, ads included.
     */
    override fun dealMessage(msg: Message) {
        if (msg.what == 5050 || msg.what == 3005) { //刷新消息 (3005: a post was published)
            if (msg.arg1 >0){ //关注后判断哪些需要更新状态
                var bean : PostsBean = msg.obj as PostsBean
                // The post matching bean.id is replaced by bean itself; every other post by the
                // same author only copies its is_funco so all their follow buttons agree.
                for (i in postsDatas!!.indices){
                    if ( postsDatas!![i]!!.user?.id == bean.user!!.id){//相同用户
                        if (postsDatas!![i]!!.id == bean.id){
                            postsAdapter?.setData(i,bean)
                            continue
                        }else{
                            postsDatas!![i]!!.is_funco = (bean.is_funco)
                            postsAdapter?.setData(i,postsDatas!![i]!!)
                        }
                    }
                }
                postsAdapter?.notifyDataSetChanged()
            }else{//刷新广告数据
                // Reloads ads, which then reloads page 1 of the list.
                getAds()
            }
        }
    }
    override fun getLayout(): Int {
        return R.layout.fragment_community
    }


    /**
     * Both lists start empty so later handlers can dereference them before any response arrives.
     */
    override fun initData() {
        postsDatas = ArrayList()
        postsTagsDatas = ArrayList()

        postsTagsAdapter = PostsTagsAdapter()
        rootView?.findViewById<RecyclerView>(R.id.tags_rv)?.adapter = postsTagsAdapter
        // Opens the post list for the tapped tag, passing the whole tag object as the "datas"
        // extra.
        postsTagsAdapter?.setOnItemClickListener { adapter, view, position ->
            var intent = Intent(context, PostsListActivity::class.java)
            startActivity(intent.putExtra("datas",postsTagsDatas!![position]))
        }

        // Child ids must be registered here, or taps on those views never reach the child click
        // listener below.
        postsAdapter = PostsAdapter(true,onItemClick)
        postsAdapter!!.addChildClickViewIds(
            com.valretro.app.R.id.iv_ad,
            com.valretro.app.R.id.btn_collect,
            com.valretro.app.R.id.iv_like,
            com.valretro.app.R.id.btn_send_comment,
            com.valretro.app.R.id.btn_share,
            com.valretro.app.R.id.tv_content,
            com.valretro.app.R.id.tv_title,
            com.valretro.app.R.id.iv_pic,
            com.valretro.app.R.id.iv_icon,
            com.valretro.app.R.id.tv_name,
            com.valretro.app.R.id.tv_tag,
        )
        rootView?.findViewById<RecyclerView>(R.id.posts_rv)?.adapter = postsAdapter
        // Like and follow require a logged-in user; otherwise the login screen opens and no
        // request is sent.
        postsAdapter?.setOnItemChildClickListener { adapter, view, position ->
            when(view.id){
                com.valretro.app.R.id.iv_like -> {
                    if (QUtils.getUser().isLogin()){
                        zan(postsDatas!![position].is_zan,postsDatas!![position].id,position)
                    }else{
                        startActivity(Intent(getMActivity(), LoginActivity::class.java))
                    }

                }
                com.valretro.app.R.id.btn_share -> ShareUtil.shareText(requireContext(),postsDatas!![position].text,postsDatas!![position].share_url)
                com.valretro.app.R.id.btn_collect -> {
                    if (QUtils.getUser().isLogin()){
                        collect(postsDatas!![position].user!!.id,position)
                    }else{
                        startActivity(Intent(getMActivity(), LoginActivity::class.java))
                    }

                }
                com.valretro.app.R.id.btn_send_comment-> startActivity(Intent(getContext(), PostsDetailActivity::class.java).putExtra("id",postsDatas!![position].id))
                com.valretro.app.R.id.tv_title-> startActivity(Intent(getContext(), PostsDetailActivity::class.java).putExtra("id",postsDatas!![position].id))
                com.valretro.app.R.id.tv_content-> startActivity(Intent(getContext(), PostsDetailActivity::class.java).putExtra("id",postsDatas!![position].id))
                com.valretro.app.R.id.iv_pic-> startActivity(Intent(getContext(), PostsDetailActivity::class.java).putExtra("id",postsDatas!![position].id))
                // Ad rows report the click with their aid and then open their url in a browser;
                // both fields are force-unwrapped, so a row missing either throws.
                com.valretro.app.R.id.iv_ad ->  {
                    adsClick(postsDatas!![position]?.aid!!)
                    selectBrowser(postsDatas!![position]?.url!!)
                }
                com.valretro.app.R.id.iv_icon -> startActivity(Intent(getContext(), PostsUserListActivity::class.java).putExtra("uid", postsDatas!![position].user!!.id))
                com.valretro.app.R.id.tv_name -> startActivity(Intent(getContext(), PostsUserListActivity::class.java).putExtra("uid", postsDatas!![position].user!!.id))
                // Passes the post's label as "datas", the same extra key the tag row uses.
                com.valretro.app.R.id.tv_tag -> startActivity(Intent(getContext(),PostsListActivity::class.java).putExtra("datas",postsDatas!![position].label))
            }
        }

        // Tags and ads are requested independently; the post list loads once the ad request ends.
        getTagsData()
        getAds()
    }


    /**
     * Whole-row taps open the detail screen with the post id, like the title, content and picture
     * taps.
     */
    val onItemClick  = object: ItemClickListener{
        override fun click(position: Int) {
            startActivity(Intent(getContext(), PostsDetailActivity::class.java).putExtra("id",postsDatas!![position].id))
        }
    }



    /**
     * The second argument to getImpl differs from the other requests here and is passed through as
     * is.
     */
    private fun getAds()  {
        var params: MutableMap<String, Any> = LinkedHashMap()
        params["type"] = "bbs"
        RClient.getImpl(getMActivity()!!,true)
            .adsIndex(params, object : ResponseCallBack<AdsIndexBean>(){
                override fun success(resultBean: AdsIndexBean?) {
                    // The ad set (null when the reply brings none) is stored before getListData
                    // runs because addAdsDatas reads adsIndexBean during the success callback.
                    adsIndexBean = resultBean
                    getListData(0)
                }
                override fun fail(msg: String?) {
                    adsIndexBean = null
                    getListData(0)
                }

            })


    }




    /**
     * pageType 0 means refresh (page reset to 1, list replaced); any value above 0 means load more
     * (next page appended).
     */
    private fun getListData( pageType: Int) {
        val lastPage = page
        if (pageType > 0){
            page+=1
        }else{
            page = 1
        }
        var params: MutableMap<String, Any> = LinkedHashMap()
        params["page"] = page
        // Ten posts per page, so addAdsDatas inserts at most two banners per page, at i = 5 and i
        // = 10.
        params["size"] = "10"
        params["sort"] = "addtime"
        RClient.getImpl(getMActivity()!!).bbsDataList(params, object  : ResponseCallBack<BaseBean<PostsBean>>(){
            override fun success(resultBean: BaseBean<PostsBean>?) {
                resultBean?.let {
                    // Set on the first successful response so the empty layout only appears after
                    // data has actually been fetched.
                    postsAdapter?.setEmptyView(R.layout.empty_layout) //避免数据为空时显示默认空页面
                    // On refresh a new list object replaces postsDatas, and the adapter is handed
                    // that new list.
                    if (pageType == 0){
                        postsDatas?.clear()
                        postsDatas  = addAdsDatas(resultBean.list)!!
                        postsAdapter?.setList(postsDatas)
                        postsAdapter?.notifyDataSetChanged()
                        rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                        // Clears any earlier no-more-data state so load-more works again after a
                        // refresh.
                        rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.resetNoMoreData()
                    }else{
                        // An empty page marks the end of the feed; the footer stops offering
                        // load-more until the next refresh resets it.
                        if (resultBean.list!!.size > 0){
                            postsDatas?.addAll(addAdsDatas(resultBean.list)!!)
                            postsAdapter?.setList(postsDatas)
                            postsAdapter?.notifyDataSetChanged()

                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                        }else{
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                            rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMoreWithNoMoreData()
                        }
                    }
                }
            }

            // Stops the matching indicator and leaves the existing rows; the page counter goes back
            // to the page the list shows, so the next load-more asks for the page after it.
            override fun fail(msg: String?) {
                page = lastPage
                if (pageType == 0){
                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishRefresh(500)
                }else{
                    rootView?.findViewById<SmartRefreshLayout>(R.id.refresh)?.finishLoadMore(500)
                }
            }

        })
    }

    /**
     * Inserts banner rows into the given list in place and returns that same list. An empty list
     * comes back unchanged, and a list with fewer than five posts gets no ads.
     */
    fun addAdsDatas(postdatas: MutableList<PostsBean>?):MutableList<PostsBean>?
    {
        // The range is fixed at the original size, so inserted ads do not add iterations.
        for (i in 1..postdatas!!.size){
            if (i%5 == 0){
                Logger.i("1111heng",adsIndexBean?.heng?.size.toString())
                Logger.i("1111",i.toString())
                if( (adsIndexBean?.heng?.size ?: 0) > 0 ){ //  如果有数据
                    // With 10 posts, i = 5 inserts at index 5, after the first five posts; i = 10
                    // uses 11 because the first ad shifted the list, so the second ad lands at the
                    // end of the now 12-row list.
                    val index = if (i > 5){i+1}else{i}

                    // 随机取一条横幅广告插入列表
                    val ad = adsIndexBean?.heng!![(0 until adsIndexBean?.heng!!.size).random()]
                    // Each inserted banner is reported as shown right away, whether or not its row
                    // is ever scrolled into view.
                    postdatas!!.add(index, PostsBean("-1", ad.id, ad.url, ad.pic))
                    adsShow(ad.id)
                }
            }
        }
        // Callers use the return value, but it is the same list the caller passed in.
        return postdatas
    }



    /**广告接口
     * 上报广告点击
     */
    fun adsClick(aid:String){
        // Sets RetrofitUrlManager's advanced mode with a fixed base URL before each ad report.
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        var params: MutableMap<String, Any> = LinkedHashMap()
        params["aid"] = aid
        // Success is ignored; only a failure shows its message.
        RClient.getImpl(getMActivity()!!).adsClick(params, object : ResponseCallBack<Any>(){
            override fun success(resultBean: Any?) {
            }
            override fun fail(msg: String?) {
                ToastUtils.showMessage(getMActivity()!!,msg.toString())
            }
        })
    }


    /**
     * 广告接口
     * 上报广告展示
     */
    fun adsShow(aid:String){
        // Same base URL setup as adsClick, repeated before every show report.
        RetrofitUrlManager.getInstance().startAdvancedModel("https://api.example/index.php/apiv1/")
        var params: MutableMap<String, Any> = LinkedHashMap()
        params["aid"] = aid
        RClient.getImpl(getMActivity()!!).adsShow(params, object : ResponseCallBack<Any>(){
            override fun success(resultBean: Any?) {

            }
            override fun fail(msg: String?) {
                ToastUtils.showMessage(getMActivity()!!,msg.toString())
            }
        })
    }


    /**
     * Tags scroll horizontally and posts vertically; both RecyclerViews need a layout manager
     * before their adapters can show rows.
     */
    override fun initView(rootView: View) {
        super.initView(rootView)
        rootView.findViewById<ImageView>(R.id.btn_add).setOnClickListener(MyClick())
        val manager = LinearLayoutManager(getMActivity())
        manager?.orientation = LinearLayoutManager.HORIZONTAL
        rootView.findViewById<RecyclerView>(R.id.tags_rv).layoutManager = manager
        rootView.findViewById<RecyclerView>(R.id.posts_rv).layoutManager = LinearLayoutManager(getMActivity())
        // Load-more fetches the next page without reloading ads, so new rows reuse the stored ad
        // set.
        rootView.findViewById<SmartRefreshLayout>(R.id.refresh).setOnLoadMoreListener(object  : OnLoadMoreListener{
            override fun onLoadMore(it: com.scwang.smart.refresh.layout.api.RefreshLayout) {
                getListData(1)
            }
        })
        // Refresh goes through getAds so each refresh picks up a fresh ad set before page 1
        // reloads.
        rootView.findViewById<SmartRefreshLayout>(R.id.refresh).setOnRefreshListener(object  :
            OnRefreshListener{
            override fun onRefresh(it: com.scwang.smart.refresh.layout.api.RefreshLayout) { //刷新广告
                getAds()
            }
        })
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Posting requires login; a logged-out user is sent to the login screen instead.
     */
    override fun click(view: View?, type:Int) {
        when(view!!.id){
            com.valretro.app.R.id.btn_add -> {
                if (QUtils.getUser().isLogin()){
                    startActivity(Intent(getContext(),AddPostsActivity::class.java))
                }else{
                    startActivity(Intent(getMActivity(), LoginActivity::class.java))
                }
            }
        }
    }




    /**
     * Sends an empty parameter map; a null response body leaves the current tags in place.
     */
    private fun getTagsData() {
        var params: MutableMap<String, Any> = LinkedHashMap()
        RClient.getImpl(getMActivity()!!).bbsTags(params, object  : ResponseCallBack<BaseBean<PostsTagsBean>>(){
            override fun success(resultBean: BaseBean<PostsTagsBean>?) {
               resultBean?.let {
                   postsTagsDatas = resultBean.list
                   postsTagsAdapter?.setList(postsTagsDatas)
               }
            }
            override fun fail(msg: String?) {
                ToastUtils.showMessage(getMActivity()!!,msg.toString())
            }

        })
    }


    /**关注功能，关注帖子作者
     */
    fun collect(uid:String,position:Int){
        var params: MutableMap<String, Any> = LinkedHashMap()
        params["uid"] = uid
        // On success the follow state is flipped locally rather than re-read from the server.
        RClient.getImpl(getMActivity()!!).fansSend(params, object : ResponseCallBack<Any>(){
            override fun success(resultBean: Any?) {
                // Flips is_funco (0 becomes 1, anything else becomes 0) on every row by the same
                // author as the tapped post, so all their follow buttons change together; rows
                // without a user are skipped.
                for (i in postsDatas!!.indices){
                    Logger.i("1111",postsDatas!![i].toString())
                    if (postsDatas!![i].user != null){
                        if ((postsDatas!![i].user!!.id == postsDatas!![position]?.user!!.id)){
                            if (postsDatas!![i].is_funco == 0){postsDatas!![i].is_funco = (1) }else{postsDatas!![i].is_funco=0}
                            postsAdapter?.setData(i,postsDatas!![i])
                            continue
                        }
                    }
                }
                postsAdapter?.notifyDataSetChanged()
                ToastUtils.showMessage(getMActivity()!!,"操作成功")
            }

            override fun fail(msg: String?) {
                ToastUtils.showMessage(getMActivity()!!,msg.toString())
            }

        })
    }


    /**
     * isZan 0 sends an add request, anything else sends a delete; the local count changes only
     * after the server accepts.
     */
    private fun zan(isZan:Int,postId:String,position: Int){
        if (isZan == 0){ //点赞的情况
            var params: MutableMap<String, Any> = LinkedHashMap()
            params["did"] = postId
            params["type"] = "bbs"
            RClient.getImpl(getMActivity()!!).favAdd(params, object: ResponseCallBack<Any>(){
                override fun success(resultBean: Any?) {
                    postsDatas?.get(position)?.is_zan = (1)
                    // For example, zan 3 with is_zan 0 becomes 4 with is_zan 1 once the add
                    // succeeds.
                    postsDatas?.get(position)?.zan = (postsDatas?.get(position)?.zan!! + 1)
                    postsAdapter?.setData(position,postsDatas!![position])
                    postsAdapter?.notifyDataSetChanged()
                    ToastUtils.showMessage(getMActivity()!!,"操作成功")
                }
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity()!!,msg.toString())
                }
            })
        }else{
            var params: MutableMap<String, Any> = LinkedHashMap()
            params["did"] = postId
            params["type"] = "bbs"
            RClient.getImpl(getMActivity()!!).favDel(params, object: ResponseCallBack<Any>(){
                override fun success(resultBean: Any?) {
                    postsDatas?.get(position)?.is_zan = (0)
                    // Mirrors the add branch: zan 4 with is_zan 1 becomes 3 with is_zan 0; a null
                    // zan throws here.
                    postsDatas?.get(position)?.zan= ( postsDatas?.get(position)?.zan!! -1)
                    postsAdapter?.setData(position,postsDatas!![position])
                    postsAdapter?.notifyDataSetChanged()
                    ToastUtils.showMessage(getMActivity()!!,"操作成功")
                }
                override fun fail(msg: String?) {
                    ToastUtils.showMessage(getMActivity()!!,msg.toString())
                }

            })
        }

    }




    //选择浏览器打开链接
    private fun selectBrowser(url : String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        intent.data = Uri.parse(url)
        // Checks that some app can handle ACTION_VIEW for the URL, because starting an intent
        // nothing can handle would throw.
        if (intent.resolveActivity(getMActivity()!!.packageManager) != null) {
            Logger.i(
                "h5Click",
                "suyan = " + intent.resolveActivity(getMActivity()!!.packageManager).className
            )
            // A chooser lets the user pick the browser each time instead of going straight to a
            // default app.
            startActivity(Intent.createChooser(intent, "请选择浏览器"))
        } else {
            ToastUtils.showMessage(getMActivity()!!,"链接错误或无浏览器")
        }
    }






}
