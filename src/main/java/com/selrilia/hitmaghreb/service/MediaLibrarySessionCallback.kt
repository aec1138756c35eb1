package com.selrilia.hitmaghreb.service

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.preference.PreferenceManager
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.selrilia.hitmaghreb.MainApplication
import org.json.JSONObject

/**
 * Lists to Android Auto the radios of the stored config (onglets[0].flux) under one root, and
 * resolves the one it plays to its stream.
 */
class MediaLibrarySessionCallback : MediaLibrarySession.Callback {

	/**
	 * Reads AAconfig on every call, so a config stored after the session started is listed. A
	 * missing config, onglets or flux gives an empty list. A flux entry without id, url or title
	 * throws JSONException.
	 */
	private fun radios(): List<MediaItem> {
		val sharedPref = PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext)
		val flux = JSONObject(sharedPref.getString("AAconfig", "{}") ?: "{}")
			.optJSONArray("onglets")?.optJSONObject(0)?.optJSONArray("flux") ?: return emptyList()
		return (0 until flux.length()).map { i ->
			val radio = flux.getJSONObject(i)
			MediaItem.Builder()
				.setMediaId(radio.getString("id"))
				.setUri(radio.getString("url"))
				.setMediaMetadata(
					MediaMetadata.Builder()
						.setTitle(radio.getString("title"))
						.setArtworkUri(radio.optString("image").takeIf { it != "" }?.let { Uri.parse(it) })
						.setIsBrowsable(false)
						.setIsPlayable(true)
						.build()
				)
				.build()
		}
	}

	override fun onGetLibraryRoot(
		session: MediaLibrarySession,
		browser: MediaSession.ControllerInfo,
		params: LibraryParams?
	): ListenableFuture<LibraryResult<MediaItem>> {
		val root = MediaItem.Builder()
			.setMediaId(ROOT_ID)
			.setMediaMetadata(MediaMetadata.Builder().setIsBrowsable(true).setIsPlayable(false).build())
			.build()
		return Futures.immediateFuture(LibraryResult.ofItem(root, params))
	}

	override fun onGetChildren(
		session: MediaLibrarySession,
		browser: MediaSession.ControllerInfo,
		parentId: String,
		page: Int,
		pageSize: Int,
		params: LibraryParams?
	): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
		// Only the root has children, and the whole list is returned whatever page and pageSize
		// ask.
		val children = if (parentId == ROOT_ID) radios() else emptyList()
		return Futures.immediateFuture(LibraryResult.ofItemList(children, params))
	}

	/**
	 * Each requested id is resolved to its radio's stream; an id missing from the config is
	 * dropped. Metadata sent with the request (the now-playing title, artist and cover) is kept
	 * over the radio's own. The radio played becomes AAcurrentRadio, polled by PlaybackService,
	 * and its image the AAdefaultCover.
	 */
	override fun onAddMediaItems(
		mediaSession: MediaSession,
		controller: MediaSession.ControllerInfo,
		mediaItems: MutableList<MediaItem>
	): ListenableFuture<MutableList<MediaItem>> {
		val radios = radios()
		// populate copies only the fields set on the requested metadata, so the unset ones keep
		// the radio's values.
		val resolved = mediaItems.mapNotNull { requested ->
			radios.find { it.mediaId == requested.mediaId }?.let { radio ->
				radio.buildUpon()
					.setMediaMetadata(radio.mediaMetadata.buildUpon().populate(requested.mediaMetadata).build())
					.build()
			}
		}
		// Only the first resolved item is stored. If none resolved, the stored radio and cover
		// stay as they were.
		radios.find { it.mediaId == resolved.firstOrNull()?.mediaId }?.let { radio ->
			with(PreferenceManager.getDefaultSharedPreferences(MainApplication.appContext).edit()) {
				putString("AAcurrentRadio", radio.mediaId)
				// A radio without an image stores an empty string, which replaces the previous
				// cover.
				putString("AAdefaultCover", radio.mediaMetadata.artworkUri?.toString() ?: "")
				apply()
			}
		}
		return Futures.immediateFuture(resolved.toMutableList())
	}

	companion object {
		private const val ROOT_ID = "root"
	}
}
