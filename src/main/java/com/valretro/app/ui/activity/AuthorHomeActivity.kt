package com.valretro.app.ui.activity

/**
 * The page of a fan from a book's fan ranking (extras `"id"`: the user id, `"name"`: the name shown
 * until their posts load): the same user page as [PostsUserListActivity].
 */
class AuthorHomeActivity : PostsUserListActivity() {
    override fun readUser() {
        uid = intent.getStringExtra("id") ?: ""
        userName = intent.getStringExtra("name") ?: ""
    }
}
