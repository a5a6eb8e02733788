package com.vellalix.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.vellalix.player.data.Channel
import com.vellalix.player.data.Programme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Gives 12-hour times in the device's default time zone, e.g. a start of 21:05 local formats as
 * "9:05 PM". Locale.US fixes the AM/PM markers regardless of device language.
 */
private val timeFmt = SimpleDateFormat("h:mm a", Locale.US)

/** Detail panel: channel logo and name, plus programme info. */
@Composable
private fun PreviewPane(channel: Channel?, programme: Programme?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(86.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(navyPanel)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (channel == null) {
            Text("Pick a show to see details.", color = textDim, fontSize = 16.sp)
            // Leaves only the Row lambda, so a null channel shows just the hint and skips the logo
            // and text column.
            return@Row
        }
        // The logo and its spacer are both skipped for a blank icon, so the text starts at the
        // panel's padding.
        if (channel.icon.isNotBlank()) {
            AsyncImage(
                model = channel.icon,
                contentDescription = channel.name,
                modifier = Modifier.size(width = 84.dp, height = 52.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.width(14.dp))
        }
        // Weight gives the column whatever width the logo leaves, so long names and titles
        // ellipsize instead of overflowing the panel.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    channel.name,
                    color = textWhite,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // LIVE shows only while start <= now < stop. The stop instant itself no longer
                // counts as live. The check runs at composition, so the badge can stay stale until
                // something recomposes this pane.
                if (programme != null && programme.start <= System.currentTimeMillis()
                    && System.currentTimeMillis() < programme.stop
                ) {
                    Spacer(Modifier.width(10.dp))
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(4.dp))
                            .background(brandOrange)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                    ) { Text("LIVE", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                }
            }
            if (programme != null) {
                Text(
                    "${timeFmt.format(Date(programme.start))} – ${timeFmt.format(Date(programme.stop))}   ${programme.title}",
                    color = brandSky,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // A blank description adds no empty line.
                if (programme.desc.isNotBlank()) {
                    Text(
                        programme.desc,
                        color = textDim,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            } else {
                Text("No guide info for this time.", color = textDim, fontSize = 14.sp)
            }
        }
    }
}
