package click.valinor.stickynotes.ui.editor

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** One of the note's images (id to bytes) at thumbnail size; a tap asks to remove it. */
@Composable
fun ImageItem(img: Pair<String, ByteArray>, onClick: () -> Unit) {
    val bitmap = remember(img.first) { BitmapFactory.decodeByteArray(img.second, 0, img.second.size)?.asImageBitmap() }
    val modifier = Modifier
        .padding(end = 8.dp)
        .size(96.dp)
        .clip(RoundedCornerShape(8.dp))
        .clickable(onClick = onClick)
    // Bytes that do not decode still get a tappable tile, so the image can be removed.
    if (bitmap != null) {
        Image(bitmap, "note image", modifier, contentScale = ContentScale.Crop)
    } else {
        Box(modifier.background(Color.LightGray).semantics { contentDescription = "note image" })
    }
}
