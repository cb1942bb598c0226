/*
 * Holds the app's process-wide shared state and a few helpers in one singleton: many mutable
 * fields that any screen can read or reassign, plus Firestore collection names, status strings and
 * fixed lists of studios and genres. The two banned-user lists move between memory and a per-user
 * preferences file through loadBannedList and saveBannedList, and both use getUid to name that
 * file. isInternetAvailable and clearMemoryCache are standalone helpers that need only a Context.
 * Nothing here is synchronized, so every caller shares and can overwrite the same values.
 */
package org.syrovik.Utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.util.Log
import com.bumptech.glide.Glide
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.Query
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A Kotlin object is created once, on first access, and lives for the whole process, so every
 * field below is global state that resets only when the process restarts.
 */
object Common {

    val TAG = "common.TAG"
    var DISPLAY_DATA26 = true
    var downloadsV2 = true
    var searchFirestore = true
    var searchCharactersFirestore = true
    var COMMENTS_ENABLED = true
    var TIME_COMMENT_ENABLED = true
    var adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
    var appLovinUnitId = "null"
    var placementId = "null"
    var retry_load_ad = "startApp"
    var mediationAds = "startApp"
    var DATA_HOME = "data"
    var ANIME = "anime"
    var USERS_COLLECTION = "users"
    var POSTS_COLLECTION = "posts"
    var POSTS_FOLLOWERS_COLLECTION = "postFollowers"
    var FOLLOWERS_COLLECTION = "followers"
    var FOLLOWING_COLLECTION = "following"
    var MY_FOLLOWERS_COLLECTION = "myFollowers"
    var MY_FOLLOWING_COLLECTION = "myFollowing"
    var WATCHED_EPISODES_COLLECTION = "watched_episodes"
    var ALL_WATCHED_EPISODES_COLLECTION = "all_watched_episodes"
    var INVISIBLE_COMMENT_COLLECTION = "invisible_comments"
    var CONTACT_COLLECTION = "contact"
    var YANDEX = "yandex.com"
    var CHARACTER = "characters"
    var MyList = "MyList"
    /**
     * Starts empty; this object never fills it.
     */
    var ANIME_FIRE = arrayListOf<String>()
    var lastViews = ""
    var thisYear = 2022
    var jwPlayer = "jwplatform.com"
    var vid4up = "null"
    var WEB_SITE = "https://media-portal.example"
    var API_KEY: String? = null
    var APPLICATION_ID: String? = null
    /**
     * Null until some caller assigns it; readers must handle null.
     */
    var query: Query? = null
    var documentReference: DocumentReference? = null
    var name = "null"
    var username = "null"
    var pictureUrl = "null"
    var image_path = "null"
    var coverUrl = "null"
    var coverPath = "null"
    var token = "null"
    var versionApp = "2.5.0"
    var uniqueId = "null"
    var uniqueIdWithHashCode = "null"
    var uniqueIdName = "uniqueId_1"
    var lastReplyComment = ""
    var lastDisLike = ""
    var FEMBED_BASE_LINK = "fembed.com"
    var FEMBED_LINK = "https://www.dutrag.com/api/source/"
    var NAME_UPDATE_DAYS: Long = 15
    var COMMENT_MINUTES: Long = 3
    var URL_IP_ADDRESS = "null"
    var catchUpdateDays: Long = 15
    var MINUTES_LEFT_TO_POST: Long = 60
    var limitToPost: Int = -1
    var expectedReviewTime: Long = 6
    var postCreationNote = "null"
    /**
     * The val fields from here to REVIEWING are fixed strings, unlike the surrounding vars, which
     * any code can reassign at runtime.
     */
    val SLIDE_IMAGE = "slide"
    val STUDIOS = "studios"
    val EPISODES = "episodes"
    val CHARACTERS = "characters"
    val ITEMS = "items"
    val CONTINUE_WATCHING = "continue_watching"
    val POPULAR_USERS = "popular_users"
    val PUBLISHED = "published"
    val SUSPENDED = "suspended"
    val REVIEWING = "reviewing"
    var lastFollow = ""
    var fragmentPosts = -1
    var onBackPress = false
    var returnFromLogin = false
    var currentPostPhotoPosition = 0
    var enabledImagesCache = false
    var firstTimeOpenApp = false
    var regex = "null"
    var userBlocked = false
    var disabledAccount = false
    var updateNameIsEnabled = false
    /**
     * Null until assigned elsewhere, which is different from an empty list.
     */
    var watchedEpisodesList: ArrayList<String>? = null
    var watchedMyListType: String? = null
    var stopWatching = false
    var isLoadedRef = false
    var isLoadedBannedList = false
    /**
     * Null until loadBannedList runs for a signed-in user; after a load that does not throw, both
     * lists are non-null, possibly empty.
     */
    var bannedMe: ArrayList<String>? = null
    var bannedThem: ArrayList<String>? = null
    var studios: ArrayList<String>? = null
    var supervisors: ArrayList<String>? = null
    var admin: ArrayList<String>? = null
    var returnAd = false
    var sortPostsByRandom = false
    var deleteAccountEnable = false
    var activateBlocking = false
    var changeProfile = false
    var ERRORS_URLS_FOR_SERVERS: Long = 0
    var downServers: ArrayList<String>? = null
    var KEY_POST_PUBLISHER_ID = "KEY_POST_PUBLISHER_ID"
    var KEY_POST_PUBLISHER_TOKEN = "KEY_POST_PUBLISHER_TOKEN"
    var currentPostPhotos = arrayListOf<String>()
    var INDEX: String? = null
    var STATUS_ADS = 1
    var reduceAds = true

    /**
     * Reads both banned lists from a preferences file named after the current uid, so each account
     * on the device keeps its own lists. If a key is missing, Gson gets a null string and returns
     * null, and that null becomes an empty list. Any exception is swallowed, which can leave
     * bannedMe set while bannedThem keeps its old value.
     */
    fun loadBannedList(context: Context) {
        // When nobody is signed in, the method returns without touching either field, so lists
        // loaded for a previous user stay in memory.
        if (getUid() == null) return
        try {
            val sharedPref = context.getSharedPreferences("banned_list_${getUid()}", Context.MODE_PRIVATE)
            val gson = Gson()
            val jsonListMe = sharedPref.getString("banned_me", null)
            val jsonListThem = sharedPref.getString("banned_them", null)
            // An anonymous TypeToken subclass keeps the generic ArrayList<String> type through
            // erasure; a plain class literal would not let Gson build a typed list.
            val typeToken = object : TypeToken<ArrayList<String>>() {}.type
            bannedMe = gson.fromJson(jsonListMe, typeToken)
            if (bannedMe == null) {
                Log.d(TAG, "bannedMe: null")
                bannedMe = arrayListOf()
            } else bannedMe?.let {
                it.forEach { uid ->
                    Log.d(TAG, "bannedMe: $uid")
                }
            }
            bannedThem = gson.fromJson(jsonListThem, typeToken)
            if (bannedThem == null) {
                Log.d(TAG, "bannedThem: null")
                bannedThem = arrayListOf()
            } else bannedThem?.let {
                it.forEach { uid ->
                    Log.d(TAG, "bannedThem: $uid")
                }
            }

        } catch (_: Exception) {
        }
    }

    /**
     * Writes the in-memory lists back to the same per-uid file that loadBannedList reads. A null
     * list is not written, so its stored value stays as it was. Example: bannedMe = ["a"] and
     * bannedThem = null updates only "banned_me".
     */
    fun saveBannedList(context: Context) {
        if (getUid() == null) return
        // If neither list was ever loaded or set, there is nothing to write, and an empty commit
        // is skipped.
        if (bannedMe == null && bannedThem == null) return
        try {
            val sharedPref = context.getSharedPreferences("banned_list_${getUid()}", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            val gson = Gson()
            val jsonListMe = gson.toJson(bannedMe)
            val jsonListThem = gson.toJson(bannedThem)
            bannedMe?.let {
                editor.putString("banned_me", jsonListMe)
            }
            bannedThem?.let {
                editor.putString("banned_them", jsonListThem)
            }
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following loadBannedList in the same process already sees the new
            // values.
            editor.apply()

        } catch (_: Exception) {
        }
    }

    /**
     * Reports whether the active network uses a listed transport, not whether the internet can
     * actually be reached. On API 23 and later it checks NetworkCapabilities for Wi-Fi, cellular,
     * Ethernet, VPN or Bluetooth. Older versions compare the active NetworkInfo type against
     * Wi-Fi, mobile or VPN, so Ethernet and Bluetooth count as offline there.
     */
    fun isInternetAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // No connectivity manager, or no capabilities for the active network, returns false.
            val nw = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
                ?: return false
            return nw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nw.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR
            ) || nw.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || nw.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN
            ) || nw.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
        } else {
            // A null activeNetworkInfo means there is no active network, and the method returns
            // false before any type check.
            @Suppress("DEPRECATION") val nwInfo: NetworkInfo? =
                connectivityManager?.activeNetworkInfo ?: return false
            @Suppress("DEPRECATION")
            return nwInfo?.type == ConnectivityManager.TYPE_WIFI || nwInfo?.type == ConnectivityManager.TYPE_MOBILE || nwInfo?.type == ConnectivityManager.TYPE_VPN
        }
    }

    /**
     * Returns the signed-in Firebase user's uid, or null when signed out. The banned-list methods
     * rely on that null to skip all work.
     */
    fun getUid(): String? {
        val mAuth = FirebaseAuth.getInstance()
        var id: String? = null
        if (mAuth.currentUser != null) {
            val mCurrentUser = mAuth.currentUser!!
            id = mCurrentUser.uid
        }
        return id
    }

    /**
     * Builds a new list on every call, so a caller may change its copy without affecting later
     * calls.
     */
    fun getAllStudios(): ArrayList<String> {
        val list = arrayListOf<String>()
        list.add("8bit")
        list.add("A-1 Pictures")
        list.add("Bones")
        list.add("Bandai Namco Pictures")
        list.add("Brain's Base")
        list.add("CloverWorks")
        list.add("David Production")
        list.add("Diomedea")
        list.add("Doga Kobo")
        list.add("feel.")
        list.add("Gonzo")
        list.add("J.C.Staff")
        list.add("Kinema Citrus")
        list.add("Kyoto Animation")
        list.add("Lerche")
        list.add("LIDENFILMS")
        list.add("MAPPA")
        list.add("Madhouse")
        list.add("Manglobe")
        list.add("OLM")
        list.add("P.A. Works")
        list.add("Polygon Pictures")
        list.add("Production I.G")
        list.add("Satelight")
        list.add("Shaft")
        list.add("Silver Link.")
        list.add("Studio Deen")
        list.add("Studio Ghibli")
        list.add("Studio Pierrot")
        list.add("Sunrise")
        list.add("Tatsunoko Production")
        list.add("Telecom Animation Film")
        list.add("TMS Entertainment")
        list.add("Toei Animation")
        list.add("Tokyo Movie Shinsha")
        list.add("ufotable")
        list.add("White Fox")
        list.add("Wit Studio")
        list.add("Zexcs")
        return list
    }

    /**
     * Clears only Glide's disk cache, on a new background thread, and returns right away, before
     * the clearing ends.
     */
    fun clearMemoryCache(context: Context) {
        try {
            // Glide's disk cache must be cleared off the main thread
            Thread {
                try {
                    // The thread keeps only the application context, so it does not hold on to the
                    // caller's context while it runs.
                    Glide.get(context.applicationContext).clearDiskCache()
                    Log.d(TAG, "clearMemoryCache")
                } catch (e: Exception) {
                    Log.d(TAG, "clear disk cache failed: ${e.message}")
                }
            }.start()
        } catch (e: Exception) {
            // This outer catch only covers creating or starting the thread; failures inside the
            // clearing are logged by the inner catch.
            Log.d(TAG, "clear memory cache failed: ${e.message}")
        }
    }

    /**
     * Returns a new 31-entry list each call, in the same order as getGenresAr, so index i names
     * the same genre in both lists.
     */
    fun getGenres(): ArrayList<String> {
        val list = arrayListOf<String>()
        list.add("Action")
        list.add("Fantasy")
        list.add("Comedy")
        list.add("Adventure")
        list.add("Mystery")
        list.add("Seinen")
        list.add("Shounen")
        list.add("Super Power")
        list.add("Harem")
        list.add("Horror")
        list.add("Drama")
        list.add("School")
        list.add("Romance")
        list.add("Military")
        list.add("Sports")
        list.add("Police")
        list.add("Historical")
        list.add("Thriller")
        list.add("Sci-Fi")
        list.add("Slice of Life")
        list.add("Supernatural")
        list.add("Vampire")
        list.add("Psychological")
        list.add("Music")
        list.add("Game")
        list.add("Shoujo")
        list.add("Samurai")
        list.add("Martial Arts")
        list.add("Demons")
        list.add("Magic")
        list.add("Parody")
        return list
    }

    /**
     * Arabic labels matched by position to getGenres; both lists hold 31 entries, and adding or
     * moving an entry in one without the other breaks that match.
     */
    fun getGenresAr(): ArrayList<String> {
        val list = arrayListOf<String>()
        list.add("اكشن")
        list.add("خيال")
        list.add("كوميدي")
        list.add("مغامرات")
        list.add("غموض")
        list.add("سينين")
        list.add("شونين")
        list.add("قوى خارقة")
        list.add("حريم")
        list.add("رعب")
        list.add("دراما")
        list.add("مدرسي")
        list.add("رومانسي")
        list.add("عسكري")
        list.add("رياضي")
        list.add("بوليسي")
        list.add("تاريخي")
        list.add("إثارة")
        list.add("خيال علمي")
        list.add("شريحة من الحياة")
        list.add("خارق للطبيعة")
        list.add("مصاص دماء")
        list.add("نفسي")
        list.add("موسيقى")
        list.add("لعبة")
        list.add("شوجو")
        list.add("ساموراي")
        list.add("فنون قتالية")
        list.add("شياطين")
        list.add("سحر")
        list.add("محاكاة ساخرة")
        return list
    }
}
