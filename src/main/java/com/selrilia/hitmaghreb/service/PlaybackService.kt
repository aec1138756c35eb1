/*
 * Runs an Android media library service that, on creation, checks a remote status and refreshes a
 * stored configuration in the default shared preferences. It builds an ExoPlayer-backed
 * MediaLibrarySession only when that configuration marks it available. Once the session exists, on
 * API 28 and above a MediaController connects to it, and a repeating timer polls now-playing data
 * for the stored current radio and writes the title, artist and artwork into the current media
 * item. Preference keys prefixed "AA" are the shared state between these steps and the Api calls.
 * onGetSession returns null until the session is built, and onDestroy releases the session,
 * player, timer, coroutine scope and controller.
 */
package com.selrilia.hitmaghreb.service

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.util.EventLogger
import androidx.media3.session.MediaController
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.preference.PreferenceManager

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.selrilia.hitmaghreb.MainApplication
import com.selrilia.hitmaghreb.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

open class PlaybackService : MediaLibraryService() {

	/**
	 * Assigned only by initializeSessionAndPlayer, which onCreate may skip, so every later use
	 * first checks isInitialized.
	 */
	private lateinit var mediaLibrarySession: MediaLibrarySession
	/**
	 * This first instance is never scheduled. onSuccess cancels it and replaces it with the
	 * polling timer, and onDestroy cancels whichever instance is current.
	 */
	private var timer = java.util.Timer()
	/**
	 * The SupervisorJob keeps the scope usable after one launched tick fails. onDestroy cancels
	 * the scope, which also stops a tick suspended in its IO call.
	 */
	private val titrationScope = CoroutineScope(SupervisorJob())
	/**
	 * Set only when the controller connects in initializeTitration, and released in onDestroy.
	 */
	private var controller: MediaController? = null

	/**
	 * Open so that a subclass can supply its own session callback. The result is passed to the
	 * session builder.
	 */
	protected open fun createLibrarySessionCallback(): MediaLibrarySession.Callback {
		return MediaLibrarySessionCallback()
	}

	/**
	 * Returns "" when no date has been stored. onCreate compares this with the server date to
	 * decide whether to fetch the configuration again.
	 */
	private fun dateDerniereMaj(): String {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		return sharedPref?.getString("AAdateDerniereMaj", "") ?: ""
	}

	/**
	 * Defaults to "{}", which onCreate treats as having no configuration and answers by clearing
	 * the keys and skipping the session.
	 */
	private fun config(): String {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		return sharedPref?.getString("AAconfig", "{}") ?: "{}"
	}

	/**
	 * Resets only the date and the config. AAalwaysDefaultCover, the cover and the titration keys
	 * keep their values.
	 */
	private fun cleanAASharedPref() {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		with(sharedPref!!.edit()) {
			putString("AAdateDerniereMaj", "")
			putString("AAconfig", "{}")
			apply()
		}
	}

	// MediaSession is created in this callback.
	@OptIn(UnstableApi::class) // MediaSessionService.Listener
	override fun onCreate() {
		super.onCreate()

		// runBlocking holds the calling thread until the status request returns, so the session is
		// either built or skipped before onCreate ends. "{}" means no usable status.
		val resultApiStatut =
			runBlocking(Dispatchers.IO) { Api.checkStatus(applicationContext) }
		if (resultApiStatut != "{}") {

			// getString throws if "status" or "date" is missing, and nothing here catches it.
			val recupStatut = JSONObject(resultApiStatut).getString("status")
			val recupDerniereMaj = JSONObject(resultApiStatut).getString("date")

			// These three statuses clear the stored configuration and build no session, so
			// onGetSession then returns null to every controller.
			when (recupStatut) {
				"desactivee", "deleted", "terminee" -> {
					cleanAASharedPref()
				}
				else -> {
					// The configuration is fetched only when the server date differs from the
					// stored one. For example, stored "" and a server date store that date and
					// trigger a fetch.
					if (dateDerniereMaj() != recupDerniereMaj) {
						val sharedPref: SharedPreferences? =
							PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
						// The date is saved before the configuration is fetched, so if the parse
						// below fails, later starts still see the date as current and do not fetch
						// again.
						with(sharedPref!!.edit()) {
							putString("AAdateDerniereMaj", recupDerniereMaj)
							apply()
						}

						val resultConfig =
							runBlocking(Dispatchers.IO) {
								Api.getConfiguration(applicationContext)
							}


						// Any parse failure is swallowed, which leaves the previous
						// AAalwaysDefaultCover value in place.
						try {

							// Only the first entry of "onglets" is consulted.
							val recupAlwaysDefaultCover =
								JSONObject(resultConfig).getJSONArray("onglets")
									.getJSONObject(0)
									.getString("alwaysDefaultCover")


							// The flag is true only for the exact string "YES". Any other value,
							// such as "yes", stores false.
							with(sharedPref.edit()) {
								putBoolean(
									"AAalwaysDefaultCover",
									recupAlwaysDefaultCover == "YES"
								)
								apply()
							}

						} catch (e: Exception) {
						}
					}

					// On check s'il y a une configuration AA existante
					val verifConfig = JSONObject(config())
					// The "{}" test short-circuits, so getBoolean runs only on a non-empty object.
					// It throws if that object has no "availableOnAndroidAuto" key.
					if (verifConfig.toString() == "{}" || !verifConfig.getBoolean("availableOnAndroidAuto")) {
						cleanAASharedPref()
					} else {
						// The session must exist before initializeTitration, because that method
						// builds its controller from the session token.
						initializeSessionAndPlayer()
						// The polling relies on mainExecutor, which Context provides only from API
						// 28.
						if (Build.VERSION.SDK_INT >= 28) {
							initializeTitration()
						}
						setListener(MediaSessionServiceListener())
					}

				}
			}

		} else {


			cleanAASharedPref()

		}
	}

	/**
	 * Returning null refuses the connecting controller. This happens whenever onCreate did not
	 * build a session.
	 */
	override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
		if (!::mediaLibrarySession.isInitialized) {
			return null
		}
		return mediaLibrarySession
	}

	// Remove the self as the listener to avoid leaking the service.
	@OptIn(UnstableApi::class) // MediaSessionService.Listener
	override fun onDestroy() {
		// The session and the player are released separately, because releasing a Media3 session
		// does not release its player.
		if (::mediaLibrarySession.isInitialized) {
			getBackStackedActivity()?.let { mediaLibrarySession.setSessionActivity(it) }
			mediaLibrarySession.release()
			mediaLibrarySession.player.release()
		}
		clearListener()
		timer.cancel()
		timer.purge()
		titrationScope.cancel()
		controller?.release()
		super.onDestroy()
	}

	// Stop the service when nothing is playing.
	override fun onTaskRemoved(rootIntent: Intent?) {
		// With no session there is nothing to keep playing. Otherwise the service stops when
		// playback is paused or the playlist is empty.
		if (!::mediaLibrarySession.isInitialized) {
			stopSelf()
			return
		}
		val player = mediaLibrarySession.player
		if (!player.playWhenReady || player.mediaItemCount == 0) {
			stopSelf()
		}
	}

	@OptIn(UnstableApi::class)
	private fun initializeSessionAndPlayer() {
		// Build a MediaSource.
		val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()
			.setAllowCrossProtocolRedirects(true)
		// Items are loaded as progressive HTTP streams, and redirects between http and https are
		// followed.
		val mediaSourceFactory: MediaSource.Factory =
			ProgressiveMediaSource.Factory(dataSourceFactory)
		// Create a player instance.
		val player =
			ExoPlayer.Builder(this, mediaSourceFactory)
				.setAudioAttributes(AudioAttributes.DEFAULT, true)
				.build()

		// Logs player events for debugging.
		player.addAnalyticsListener(EventLogger())
		val builder: MediaLibrarySession.Builder = MediaLibrarySession.Builder(
			this, player, createLibrarySessionCallback()
		)
		// Attach the session activity when one is provided.
		getSingleTopActivity()?.let { pendingIntent ->
			builder.setSessionActivity(pendingIntent)
		}
		// Declare the MediaLibrarySession, which offers a connection point to this service by MediaControllers.
		mediaLibrarySession = builder.build()
	}

	/**
	 * Returns results[type] from the stored titration JSON, or "" when nothing is stored. A JSON
	 * null also gives "": for {"results":{"image":null}}, getString returns "null", so
	 * titration("image") is "". It throws if the object is non-empty but lacks "results" or the
	 * key.
	 */
	internal fun titration(type: String): String {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		val titration = JSONObject(sharedPref?.getString("AAtitration", "{}") ?: "{}")
		if (titration.toString() != "{}" && titration.getJSONObject("results")
				.getString(type) != "null"
		) {
			return titration.getJSONObject("results").getString(type)
		}
		return ""
	}

	/**
	 * "0" means no radio is selected, and polling ticks then do nothing.
	 */
	internal fun currentRadio(): String {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		return sharedPref?.getString("AAcurrentRadio", "0") ?: "0"
	}

	internal fun cleanCover() {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		with(sharedPref!!.edit()) {
			putString("AAcurrentCover", "")
			apply()
		}
	}

	internal fun cleanTitration() {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		with(sharedPref!!.edit()) {
			putString("AAtitration", "{}")
			apply()
		}
	}

	/**
	 * "" means that no default cover URL is configured, and the bundled drawable is used instead.
	 */
	internal fun defaultCover(): String {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		return sharedPref?.getString("AAdefaultCover", "") ?: ""
	}

	internal fun alwaysDefaultCover(): Boolean {
		val sharedPref: SharedPreferences? =
			PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		return sharedPref?.getBoolean("AAalwaysDefaultCover", false) ?: false
	}

	@OptIn(UnstableApi::class)
	private fun initializeTitration() {
		// Connects asynchronously to this service's own session, so metadata changes go through
		// the normal controller path.
		val futureController = MediaController.Builder(this, mediaLibrarySession.token)
			.buildAsync()
		Futures.addCallback(futureController, object : FutureCallback<MediaController> {
			@OptIn(UnstableApi::class)
			override fun onSuccess(result: MediaController) {
				controller = result

				// A cancelled Timer cannot schedule again, so a fresh Timer is created after the
				// old one is stopped.
				try {
					timer.cancel()
					timer.purge()
				} catch (e: Exception) {

				}

				// These captured values persist across ticks and record what was last written into
				// the media item. Ticks change them only on the main thread.
				var radioIdDisplayed = ""
				var titleDisplayed = ""
				var artistDisplayed = ""
				timer = java.util.Timer()
				// The first tick runs after 1000 ms, then one runs every 15000 ms. The timer
				// thread only launches work onto the main executor, so the controller and captured
				// state are touched on one thread.
				timer.scheduleAtFixedRate(
					object : java.util.TimerTask() {
						override fun run() {
							titrationScope.launch(mainExecutor.asCoroutineDispatcher()) {

								// Nothing is loaded, or no radio is selected, so this tick is
								// skipped.
								if (result.currentMediaItem != null && currentRadio() != "0") {

									// On a station switch, the stored titration and cover are
									// cleared so that values from the previous radio are not
									// reused.
									if (currentRadio() != radioIdDisplayed) {

										radioIdDisplayed = currentRadio()
										titleDisplayed = ""
										artistDisplayed = ""

										cleanTitration()
										cleanCover()
									}

									// Waits, without blocking the UI thread, until Api.getTitration
									// returns; the titration read below depends on what it stores.
									withContext(Dispatchers.IO) {
										Api.getTitration(
											applicationContext,
											currentRadio()
										)
									}

									// A change in either the title or the artist rewrites the metadata.
									if (titration("title") != titleDisplayed || titration("artist") != artistDisplayed) {

										// From here, every branch replaces the current item's
										// metadata. The artist is used as both artist and
										// subtitle.
										cleanCover()

										titleDisplayed = titration("title")
										artistDisplayed = titration("artist")


										// In this mode, the titration image and the cover lookup
										// are both ignored.
										if (alwaysDefaultCover()) {

											val metadata: MediaMetadata
											if (defaultCover() != "") {
												metadata =
													MediaMetadata.Builder()
														.setTitle(titleDisplayed)
														.setArtworkUri(
															Uri.parse(
																defaultCover()
															)
														)
														.setArtist(artistDisplayed)
														.setSubtitle(artistDisplayed)
														.build()
											} else {
												// The bundled drawable is re-encoded as JPEG at
												// quality 100 and embedded as artwork bytes, because
												// it has no URL to point to.
												val bitmap = BitmapFactory
													.decodeResource(
														resources,
														R.drawable.default_cover
													)
												val stream =
													java.io.ByteArrayOutputStream()
												bitmap.compress(
													Bitmap.CompressFormat.JPEG,
													100,
													stream
												)
												val byteArray = stream.toByteArray()

												metadata =
													MediaMetadata.Builder()
														.setTitle(titleDisplayed)
														.setArtworkData(
															byteArray
														)
														.setArtist(artistDisplayed)
														.setSubtitle(artistDisplayed)
														.build()
											}

											// The item is rebuilt with the new metadata and put
											// back at the same index, so the playlist position
											// stays the same.
											val mediaItem = result.currentMediaItem!!
												.buildUpon()
												.setMediaMetadata(metadata)
												.build()

											result.replaceMediaItem(
												result.currentMediaItemIndex,
												mediaItem
											)

										} else {

											// A non-empty image from the titration takes priority
											// over the cover lookup.
											if (titration("image") != "") {

												// Pochette fournie par la titration
												val metadata =
													MediaMetadata.Builder()
														.setTitle(titleDisplayed)
														.setArtworkUri(
															Uri.parse(
																titration("image")
															)
														)
														.setArtist(artistDisplayed)
														.setSubtitle(artistDisplayed)
														.build()


												val mediaItem = result.currentMediaItem!!
													.buildUpon()
													.setMediaMetadata(metadata)
													.build()

												result.replaceMediaItem(
													result.currentMediaItemIndex,
													mediaItem
												)

											} else {

												// The cover is looked up by radio, title and artist,
												// and the result arrives in a callback. An empty
												// answer falls back to the configured default cover,
												// then to the bundled drawable.
												Api.getCover(
													applicationContext,
													currentRadio(),
													titleDisplayed,
													artistDisplayed
												) { cover ->

													val metadata: MediaMetadata
													if (cover != "") {

														// Pochette récupérée via l'API
														metadata =
															MediaMetadata.Builder()
																.setTitle(titleDisplayed)
																.setArtworkUri(
																	Uri.parse(
																		cover
																	)
																)
																.setArtist(artistDisplayed)
																.setSubtitle(artistDisplayed)
																.build()

													} else {

														// Pochette par défaut !
														if (defaultCover() != "") {

															// Telle que définie dans la configuration
															metadata =
																MediaMetadata.Builder()
																	.setTitle(titleDisplayed)
																	.setArtworkUri(
																		Uri.parse(
																			defaultCover()
																		)
																	)
																	.setArtist(artistDisplayed)
																	.setSubtitle(
																		artistDisplayed
																	)
																	.build()
														} else {

															// Ou depuis les ressources du projet !
															val bitmap = BitmapFactory
																.decodeResource(
																	resources,
																	R.drawable.default_cover
																)
															val stream =
																java.io.ByteArrayOutputStream()
															bitmap.compress(
																Bitmap.CompressFormat.JPEG,
																100,
																stream
															)
															val byteArray =
																stream.toByteArray()

															metadata =
																MediaMetadata.Builder()
																	.setTitle(titleDisplayed)
																	.setArtworkData(
																		byteArray
																	)
																	.setArtist(artistDisplayed)
																	.setSubtitle(
																		artistDisplayed
																	)
																	.build()
														}

													}

													// The callback re-reads currentMediaItem; if it has
													// become null by the time the lookup answers (the
													// service is gone), the cover is dropped.
													val mediaItem =
														(result.currentMediaItem ?: return@getCover)
															.buildUpon()
															.setMediaMetadata(metadata)
															.build()

													// The current index is read at callback time, so it
													// targets whatever item is current when the lookup
													// answers.
													result.replaceMediaItem(
														result.currentMediaItemIndex,
														mediaItem
													)

												}
											}

										}


									}

								}

							}
						}
					}, 1000, 15000
				)
			}

			// A failed connection leaves controller null and schedules no timer, so metadata is
			// never updated.
			override fun onFailure(t: Throwable) {
			}
		}, mainExecutor)
	}

	@OptIn(UnstableApi::class) // MediaSessionServiceListener
	private inner class MediaSessionServiceListener : MediaSessionService.Listener {
		/**
		 * Shows a notification when the service may not be started in the foreground.
		 */
		override fun onForegroundServiceStartNotAllowedException() {
			// On API 33 and above, without the notification permission the notification cannot be
			// posted, so the method returns silently.
			if (Build.VERSION.SDK_INT >= 33
				&& checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
				!= PackageManager.PERMISSION_GRANTED
			) {
				return
			}
			val notificationManagerCompat = NotificationManagerCompat.from(this@PlaybackService)
			ensureNotificationChannel(notificationManagerCompat)
			val builder = NotificationCompat.Builder(this@PlaybackService, CHANNEL_ID)
				.setSmallIcon(R.drawable.media3_notification_small_icon)
				.setContentTitle(getString(R.string.notification_content_title))
				.setStyle(
					NotificationCompat.BigTextStyle()
						.bigText(getString(R.string.notification_content_text))
				)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setAutoCancel(true)
			// The notification opens the back-stacked activity when a subclass provides one.
			// Otherwise it has no content intent.
			getBackStackedActivity()?.let { builder.setContentIntent(it) }
			notificationManagerCompat.notify(NOTIFICATION_ID, builder.build())
		}
	}

	/**
	 * The channel is created only once. Later calls find it and return early.
	 */
	private fun ensureNotificationChannel(notificationManagerCompat: NotificationManagerCompat) {
		if (notificationManagerCompat.getNotificationChannel(CHANNEL_ID) != null) {
			return
		}

		val channel =
			NotificationChannel(
				CHANNEL_ID,
				getString(R.string.notification_channel_name),
				NotificationManager.IMPORTANCE_DEFAULT
			)
		notificationManagerCompat.createNotificationChannel(channel)
	}


	companion object {
		private const val NOTIFICATION_ID = 148357
		private const val CHANNEL_ID = "android_auto_rk_channel"
	}

	/**
	 * Open hook that defaults to null, in which case no session activity is set on the builder.
	 */
	open fun getSingleTopActivity(): PendingIntent? {
		return null
	}

	/**
	 * Open hook that defaults to null. It is used for the notification tap target and when the
	 * session is released in onDestroy.
	 */
	open fun getBackStackedActivity(): PendingIntent? {
		return null
	}

}
