/*
 * Runs PlaybackService as Robolectric creates it, against an ApiStandIn HTTP server on port 8765
 * that rereads the files each test writes under a temporary folder. Each test writes the app's
 * status, config, titles and cover table, starts services, and checks the default
 * SharedPreferences (AAconfig, AAdateDerniereMaj, AAcurrentRadio and others) and the session's
 * player metadata. Media3 browsers reach a service by binding its component to the binder its
 * onBind returns. Results arrive asynchronously, so tests idle the main looper in a loop until a
 * condition holds. Every started service is destroyed after each test, before the server stops.
 */
package com.selrilia.hitmaghreb.service

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession.ControllerInfo
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.preference.PreferenceManager
import com.selrilia.hitmaghreb.R
import com.selrilia.hitmaghreb.stubs.ApiStandIn
import com.sun.net.httpserver.HttpServer
import java.nio.file.Files
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** PlaybackService as Android creates it, against stubs/ApiStandIn serving what each test writes. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {

  /**
   * A fresh folder for each test, so files written by one test never reach the next.
   */
  @get:Rule val folder = TemporaryFolder()
  /**
   * Assigned in startStandIn; stop(0) closes it without waiting for exchanges still running.
   */
  private lateinit var server: HttpServer
  /**
   * Every service startService creates, so stopServicesAndStandIn can destroy it.
   */
  private val services = mutableListOf<PlaybackService>()
  private val context: Application get() = RuntimeEnvironment.getApplication()
  private val prefs get() = PreferenceManager.getDefaultSharedPreferences(context)
  /**
   * <folder>/<app_id>, the folder ApiStandIn resolves both from /app/<id>/ paths and from the
   * appid query.
   */
  private val app get() = folder.root.toPath().resolve(context.getString(R.string.app_id))

  @Before
  fun startStandIn() {
    // The default case: active app, shown on Android Auto, alwaysDefaultCover NO. The cover table
    // only knows Artiste Un / Titre Un, so any other title gets no cover from it.
    writeApp("active", availableOnAndroidAuto = true, alwaysDefaultCover = "NO")
    write("titles/1.json", """{"title": "Titre Un", "artist": "Artiste Un", "image": ""}""")
    write("titles/2.json", """{"title": "Titre Deux", "artist": "Artiste Deux", "image": ""}""")
    write("covers.tsv", "Artiste Un\tTitre Un\thttp://localhost/covers/un.jpg\n")
    // Started after the files exist; ApiStandIn reads them on each request, so later writes take
    // effect without a restart.
    server = ApiStandIn.start(8765, folder.root.toPath())
  }

  @After
  fun stopServicesAndStandIn() {
    services.forEach { it.onDestroy() }
    server.stop(0)
  }

  private fun write(name: String, text: String) {
    // createDirectories is needed for titles/; writeString replaces any earlier file.
    Files.createDirectories(app.resolve(name).parent)
    Files.writeString(app.resolve(name), text)
  }

  /** Writes the app's status and config, the config dated a minute later than the last one. */
  private fun writeApp(status: String, availableOnAndroidAuto: Boolean, alwaysDefaultCover: String) {
    val config = app.resolve("config.json")
    // The previous date is read before the rewrite, which would reset it. Example: a config dated
    // T becomes T+60 s, so lastmod reports a new date even when two calls fall in the same second.
    val date = if (Files.exists(config)) Files.getLastModifiedTime(config).toInstant() else Instant.now()
    // The key comes from the app's own resources so ApiStandIn's key check passes; a mismatch
    // makes it answer 404.
    write("app.properties", "key=${context.getString(R.string.mobile_api_key)}\nstatus=$status\n")
    // Radio 1 has an image and radio 2 an empty one; the cover tests rely on this difference.
    write("config.json", """{"availableOnAndroidAuto": $availableOnAndroidAuto, "onglets": [{
        "alwaysDefaultCover": "$alwaysDefaultCover", "flux": [
        {"id": "1", "title": "Radio Un", "url": "http://localhost/radio1.mp3", "image": "http://localhost/radio1.png"},
        {"id": "2", "title": "Radio Deux", "url": "http://localhost/radio2.mp3", "image": ""}]}]}""")
    // Set last, because writing config.json moves its date to now.
    Files.setLastModifiedTime(config, FileTime.from(date.plusSeconds(60)))
  }

  /**
   * create() runs onCreate, which fetches the config before the service is returned.
   */
  private fun startService(): PlaybackService =
      Robolectric.buildService(PlaybackService::class.java).create().get().also { services.add(it) }

  /**
   * Null when the service built no session.
   */
  private fun session(service: PlaybackService): MediaLibrarySession? =
      service.onGetSession(
          ControllerInfo.createTestOnlyControllerInfo("test", 0, 0, 0, 0, false, Bundle.EMPTY))

  /** Runs the main looper until [done], as the app's main thread would, for [seconds] at most. */
  private fun idleUntil(seconds: Long = 10, done: () -> Boolean) {
    // Defaults to 10 s; the assertion fails with "timed out" once the deadline passes with done()
    // still false.
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
      assertTrue("timed out", System.currentTimeMillis() < end)
      // Runs the tasks queued on the main looper, then sleeps so work on other threads can post
      // more.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
  }

  /** A browser connected to the service by its component, as Android Auto connects. */
  private fun connect(service: PlaybackService): MediaBrowser {
    val component = ComponentName(context, PlaybackService::class.java)
    // Without this, Robolectric's bindService has no binder for the component; with it, the
    // SessionToken connects to this very service instance.
    shadowOf(context).setComponentNameAndServiceForBindService(
        component, service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
    val browser = MediaBrowser.Builder(context, SessionToken(context, component)).buildAsync()
    // The future is done once connected, so get() returns without blocking.
    idleUntil { browser.isDone }
    return browser.get()
  }

  /** Plays radio [id] from Android Auto and waits for the first poll's title. */
  private fun playUntilTitled(service: PlaybackService, id: String): MediaMetadata {
    val browser = connect(service)
    // Only the id is sent; onAddMediaItems resolves it to the radio's stream.
    browser.setMediaItem(MediaItem.Builder().setMediaId(id).build())
    // Radio items carry a title and artwork but no artist, so a non-null artist means a
    // now-playing poll has filled the metadata.
    idleUntil { browser.mediaMetadata.artist != null }
    return browser.mediaMetadata
  }

  /**
   * One-shot latches; JUnit builds a new test instance for each test, so each test gets fresh
   * ones.
   */
  private val asked = CountDownLatch(1)
  private val answer = CountDownLatch(1)
  /**
   * Volatile because it is written on the server's handler thread and read on the test thread.
   */
  @Volatile private var answeredInTime = false

  /** Has the stand-in answer [path] with [body] once the test counts [answer] down, or after 5 s. */
  private fun answerLate(path: String, body: String) {
    // HttpServer picks the longest matching context, so this handler takes over [path] from
    // ApiStandIn's "/" handler for the rest of the test. Length 0 in sendResponseHeaders sends a
    // chunked body of any length.
    server.createContext(path) { exchange ->
      asked.countDown()
      answeredInTime = answer.await(5, TimeUnit.SECONDS)
      exchange.sendResponseHeaders(200, 0)
      exchange.responseBody.use { it.write(body.toByteArray()) }
    }
  }

  @Test
  fun serviceStartBuildsTheSessionAndStoresTheConfig() {
    val service = startService()

    // The date is stored exactly as lastmod sends it, Instant.toString() of the config's
    // modification time.
    assertNotNull(session(service))
    assertEquals(
        Files.getLastModifiedTime(app.resolve("config.json")).toInstant().toString(),
        prefs.getString("AAdateDerniereMaj", ""))
    assertEquals(
        "Radio Deux",
        JSONObject(prefs.getString("AAconfig", "{}")!!).getJSONArray("onglets").getJSONObject(0)
            .getJSONArray("flux").getJSONObject(1).getString("title"))
    // The default is true, so a missing key also fails this check.
    assertFalse(prefs.getBoolean("AAalwaysDefaultCover", true))
    service.onDestroy()

    // Refetched only when the server's date changes.
    val config = app.resolve("config.json")
    // The config is rewritten with YES but keeps its old date, so lastmod reports no change, the
    // stored config is kept and the flag stays false. The next writeApp moves the date on by 60 s,
    // and only then is YES read.
    val date = Files.getLastModifiedTime(config)
    writeApp("active", availableOnAndroidAuto = true, alwaysDefaultCover = "YES")
    Files.setLastModifiedTime(config, date)
    startService().onDestroy()
    assertFalse(prefs.getBoolean("AAalwaysDefaultCover", true))
    writeApp("active", availableOnAndroidAuto = true, alwaysDefaultCover = "YES")
    startService().onDestroy()
    assertTrue(prefs.getBoolean("AAalwaysDefaultCover", false))
  }

  @Test
  fun serviceStartWipesAndBuildsNothingWhenNotAvailable() {
    // The server is stopped in the last case, because the first two cases still need it.
    val cases = listOf<() -> Unit>(
        { writeApp("desactivee", availableOnAndroidAuto = true, alwaysDefaultCover = "NO") },
        { writeApp("active", availableOnAndroidAuto = false, alwaysDefaultCover = "NO") },
        { server.stop(0) })
    for (case in cases) {
      // Stale values are written before each case; commit() writes them synchronously, before the
      // service starts.
      prefs.edit().putString("AAdateDerniereMaj", "earlier").putString("AAconfig", """{"onglets": []}""").commit()
      case()
      val service = startService()
      assertNull(session(service))
      // The service must empty both keys and build no session in each case.
      assertEquals("", prefs.getString("AAdateDerniereMaj", null))
      assertEquals("{}", prefs.getString("AAconfig", null))
    }
  }

  @Test
  fun nowPlayingSetsTitleArtistAndTheApiCover() {
    val service = startService()
    val metadata = playUntilTitled(service, "1")

    assertEquals("Titre Un", metadata.title.toString())
    assertEquals("Artiste Un", metadata.artist.toString())
    // The subtitle repeats the artist.
    assertEquals("Artiste Un", metadata.subtitle.toString())
    // Titre Un's own image is empty, so the cover comes from the cover table.
    assertEquals("http://localhost/covers/un.jpg", metadata.artworkUri.toString())

    // The next poll, 15 s later, shows the same artist's next title; the main thread runs on while
    // the now-playing server is slow to answer.
    answerLate("/getcurrenttitle", """{"code": "success", "results": {"title": "Titre Deux", "artist": "Artiste Un", "image": ""}}""")
    // 20 s gives time for the poll that comes 15 s after the first one.
    idleUntil(20) { asked.count == 0L }
    // The answer is released only once the request has reached the server; meanwhile idleUntil
    // kept running the main looper.
    answer.countDown()
    idleUntil { session(service)!!.player.mediaMetadata.title.toString() == "Titre Deux" }
    // True only if the countDown released the answer, not the 5 s timeout.
    assertTrue(answeredInTime)
  }

  @Test
  fun nowPlayingCoverFallsBackInOrder() {
    // The title's own image comes before the cover table.
    write("titles/1.json", """{"title": "Titre Un", "artist": "Artiste Un", "image": "http://localhost/own.jpg"}""")
    var service = startService()
    assertEquals("http://localhost/own.jpg", playUntilTitled(service, "1").artworkUri.toString())
    service.onDestroy()

    // No cover in the table: the radio's image, else the bundled drawable.
    write("titles/1.json", """{"title": "Titre Sans", "artist": "Artiste Sans", "image": ""}""")
    service = startService()
    // Titre Sans is missing from the cover table, so ApiStandIn answers no_cover and radio 1's
    // image is used.
    assertEquals("http://localhost/radio1.png", playUntilTitled(service, "1").artworkUri.toString())
    service.onDestroy()
    service = startService()
    val metadata = playUntilTitled(service, "2")
    // Radio 2's image is empty, so the cover comes as bytes of the drawable and no URI is set.
    assertNull(metadata.artworkUri)
    assertNotNull(metadata.artworkData)
    service.onDestroy()

    // A cover that comes once the service is gone is dropped.
    answerLate("/getcover", """{"code": "success", "results": "http://localhost/late.jpg"}""")
    service = startService()
    connect(service).setMediaItem(MediaItem.Builder().setMediaId("1").build())
    idleUntil { asked.count == 0L }
    // The service is destroyed while the server holds the cover answer.
    service.onDestroy()
    answer.countDown()
    // Waiting on AAcurrentCover shows the late answer was still handled after onDestroy.
    idleUntil { prefs.getString("AAcurrentCover", "") == "http://localhost/late.jpg" }

    // alwaysDefaultCover: the radio's image even when the title has its own.
    writeApp("active", availableOnAndroidAuto = true, alwaysDefaultCover = "YES")
    write("titles/1.json", """{"title": "Titre Un", "artist": "Artiste Un", "image": "http://localhost/own.jpg"}""")
    service = startService()
    assertEquals("http://localhost/radio1.png", playUntilTitled(service, "1").artworkUri.toString())
    service.onDestroy()
  }

  @Test
  fun titrationAnswersWhatItStores() {
    // For flux 1 the raw answer is returned and also stored in AAtitration.
    val answer = runBlocking { Api.getTitration(context, "1") }
    assertEquals(prefs.getString("AAtitration", null), answer)
    assertEquals("Titre Un", JSONObject(answer).getJSONObject("results").getString("title"))
    // ApiStandIn answers {"code":"unknown_flux"} for flux 9, yet "{}" is expected both as the
    // result and as the stored value.
    assertEquals("{}", runBlocking { Api.getTitration(context, "9") })
    assertEquals("{}", prefs.getString("AAtitration", null))
  }

  @Test
  fun notificationIsPostedWhenForegroundStartIsRefused() {
    val service = startService()
    val notifications = shadowOf(service.getSystemService(android.app.NotificationManager::class.java))
    // Called by reflection, since the test cannot call this MediaSessionService method directly.
    val refuse = MediaSessionService::class.java.getDeclaredMethod("onForegroundServiceStartNotAllowedException")
    refuse.isAccessible = true

    refuse.invoke(service)
    shadowOf(Looper.getMainLooper()).idle()
    // Without POST_NOTIFICATIONS, no notification may be posted.
    assertEquals(0, notifications.allNotifications.size)

    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    refuse.invoke(service)
    shadowOf(Looper.getMainLooper()).idle()
    // single() also fails if more than one notification was posted.
    val notification = notifications.allNotifications.single()
    assertEquals("android_auto_rk_channel", notification.channelId)
    assertEquals(
        context.getString(R.string.notification_content_title),
        notification.extras.getString(android.app.Notification.EXTRA_TITLE))
  }

  @Test
  fun lifecycleStopsWhenIdleAndReleasesOnDestroy() {
    val idle = startService()
    // With no player playing, removing the task must stop the service.
    idle.onTaskRemoved(null)
    assertTrue(shadowOf(idle).isStoppedBySelf)
    idle.onDestroy()

    val playing = startService()
    val browser = connect(playing)
    browser.setMediaItem(MediaItem.Builder().setMediaId("1").build())
    browser.play()
    val player = session(playing)!!.player as ExoPlayer
    // Waits until playback is requested, so onTaskRemoved sees a player that is set to play.
    idleUntil { player.playWhenReady }
    playing.onTaskRemoved(null)
    assertFalse(shadowOf(playing).isStoppedBySelf)

    playing.onDestroy()
    idleUntil { !browser.isConnected }
    // onDestroy must both disconnect the browser and release the player.
    assertTrue(player.isReleased)

    // Status "terminee" leaves the service without a session, and it must still stop itself.
    writeApp("terminee", availableOnAndroidAuto = true, alwaysDefaultCover = "NO")
    val withoutSession = startService()
    withoutSession.onTaskRemoved(null)
    assertTrue(shadowOf(withoutSession).isStoppedBySelf)
  }

  @Test
  fun androidAutoBrowsesAndPlaysTheRadios() {
    val service = startService()
    val browser = connect(service)
    val root = browser.getLibraryRoot(null)
    idleUntil { root.isDone }
    // Children are listed under the root's id; any other parent id gives an empty list.
    val children = browser.getChildren(root.get().value!!.mediaId, 0, 10, null)
    idleUntil { children.isDone }
    assertEquals(
        listOf("1" to "Radio Un", "2" to "Radio Deux"),
        children.get().value!!.map { it.mediaId to it.mediaMetadata.title.toString() })
    assertEquals("http://localhost/radio1.png", children.get().value!![0].mediaMetadata.artworkUri.toString())

    val player = session(service)!!.player
    // Id 9 is not in the config, so it is dropped: no item reaches the player and AAcurrentRadio
    // keeps its default "0".
    browser.setMediaItem(MediaItem.Builder().setMediaId("9").build())
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0, player.mediaItemCount)
    assertEquals("0", prefs.getString("AAcurrentRadio", "0"))

    browser.setMediaItem(MediaItem.Builder().setMediaId("2").build())
    idleUntil { player.currentMediaItem != null }
    // The player gets the radio's stream URL from the config, not the bare id the browser sent.
    assertEquals("http://localhost/radio2.mp3", player.currentMediaItem!!.localConfiguration!!.uri.toString())
    assertEquals("2", prefs.getString("AAcurrentRadio", null))
    // Radio 2 has an empty image, so AAdefaultCover is stored as "".
    assertEquals("", prefs.getString("AAdefaultCover", null))
    // The first poll then brings radio 2's now-playing title to the browser.
    idleUntil { browser.mediaMetadata.title?.toString() == "Titre Deux" }
  }
}
