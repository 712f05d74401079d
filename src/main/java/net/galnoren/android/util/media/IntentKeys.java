package net.galnoren.android.util.media;

/**
 * Intent extra names of the image pager and the video player (each key is the constant's name()).
 */
public final class IntentKeys {
	private IntentKeys() {
	}

	public enum Extra {
		image_res_id, image_res_id_array, url_array, consider_exif_params,
		consumer_key, consumer_secret, access_token, access_token_secret,
		type, preview_image_url
	}

	/**
	 * Values of Extra.type: Twitter's media types.
	 */
	public enum MediaType {
		video, animated_gif
	}
}
