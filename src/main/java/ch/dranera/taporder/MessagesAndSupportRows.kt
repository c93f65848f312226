package ch.dranera.taporder

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.Haptics
import ch.dranera.taporder.core.SymbolIcon
import ch.dranera.taporder.core.accentColor
import ch.dranera.taporder.core.formatDayMonthTime
import ch.dranera.taporder.core.formatTimeShort
import ch.dranera.taporder.core.isSameDay
import ch.dranera.taporder.core.jsonOf
import ch.dranera.taporder.core.label
import ch.dranera.taporder.core.placeholderText
import ch.dranera.taporder.core.secondaryLabel
import ch.dranera.taporder.core.secondarySystemGroupedBackground
import ch.dranera.taporder.core.separator
import ch.dranera.taporder.core.systemGray
import ch.dranera.taporder.core.systemGray5
import ch.dranera.taporder.core.systemGreen
import ch.dranera.taporder.core.systemGroupedBackground
import ch.dranera.taporder.core.systemOrange
import ch.dranera.taporder.core.systemRed
import ch.dranera.taporder.core.tertiaryLabel
import java.util.Date
import java.util.Locale
import java.util.UUID

// Zeilen, Sprechblasen und die gruppierte Liste der Nachrichten- und Support-Ansichten
// (MessagesAndSupportView.kt).

@Composable
internal fun Capsule(title: String, color: Color, onClick: () -> Unit) {
    Text(
        title,
        style = AppFont.footnote,
        fontWeight = FontWeight.SemiBold,
        color = color,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.12f))
            .clickable { Haptics.light(); onClick() }
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

// ─────────────────────────────────────────────────────────────────────────────────────────────
// Zeilen, Blasen und gruppierte Liste

/** Abschnittsüberschrift einer gruppierten Liste. */
@Composable
internal fun InsetGroupedSectionHeader(title: String) {
    Text(
        title.uppercase(Locale.GERMAN),
        style = AppFont.footnote,
        color = Color.secondaryLabel,
        modifier = Modifier.padding(start = 32.dp, end = 32.dp, top = 22.dp, bottom = 6.dp),
    )
}

/**
 * Eine Zeile einer gruppierten Liste (Karte mit abgerundeten Ecken oben bei der ersten, unten bei
 * der letzten Zeile). Die Trennlinie unter einer Zeile beginnt bei dividerInset.
 */
@Composable
internal fun InsetGroupedRow(
    index: Int,
    count: Int,
    onClick: (() -> Unit)? = null,
    showsChevron: Boolean = false,
    dividerInset: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    val first = index == 0
    val last = index >= count - 1
    val shape = RoundedCornerShape(
        topStart = if (first) 10.dp else 0.dp,
        topEnd = if (first) 10.dp else 0.dp,
        bottomStart = if (last) 10.dp else 0.dp,
        bottomEnd = if (last) 10.dp else 0.dp,
    )
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .clip(shape)
            .background(Color.secondarySystemGroupedBackground),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .then(if (onClick != null) Modifier.clickable { onClick() } else Modifier)
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) { content() }
            if (showsChevron) {
                Spacer(Modifier.size(8.dp))
                SymbolIcon("chevron.right", size = 13.dp, tint = Color.tertiaryLabel)
            }
        }
        if (!last) {
            HorizontalDivider(Modifier.padding(start = dividerInset), thickness = 0.5.dp, color = Color.separator)
        }
    }
}

/** "14:05" für heute, sonst "12.03. 14:05". */
internal fun shortStamp(date: Date?): String? {
    date ?: return null
    return if (isSameDay(date, Date())) formatTimeShort(date) else formatDayMonthTime(date)
}

@Composable
internal fun UnreadBadge(count: Int) {
    Text(
        if (count > 99) "99+" else count.toString(),
        style = AppFont.caption2,
        fontWeight = FontWeight.SemiBold,
        color = Color.White,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .widthIn(min = 20.dp)
            .clip(RoundedCornerShape(50))
            .background(Color.systemRed)
            .padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** Titel, Untertitel, Zeit und Ungelesen-Zähler einer Listenzeile hinter einem Symbol. */
@Composable
private fun ListRowBody(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String?,
    stamp: Date?,
    unread: Int,
    badge: String? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        icon()
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    style = AppFont.body,
                    fontWeight = if (unread > 0) FontWeight.SemiBold else FontWeight.Normal,
                    color = Color.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                if (badge != null) {
                    Spacer(Modifier.size(6.dp))
                    Text(
                        badge,
                        style = AppFont.caption2,
                        color = Color.secondaryLabel,
                        modifier = Modifier.clip(RoundedCornerShape(50)).background(Color.systemGray5).padding(horizontal = 6.dp, vertical = 1.dp),
                    )
                }
            }
            if (!subtitle.isNullOrBlank()) {
                Text(subtitle, style = AppFont.subheadline, color = Color.secondaryLabel, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            shortStamp(stamp)?.let { Text(it, style = AppFont.caption, color = Color.secondaryLabel) }
            if (unread > 0) UnreadBadge(unread)
        }
    }
}

@Composable
internal fun RoomRow(room: ChatRoomModel) {
    val preview = when {
        room.lastText.isBlank() -> room.membersSummary.ifBlank { "${room.memberCount} Mitglieder" }
        room.lastFromName.isNullOrBlank() -> room.lastText
        else -> "${room.lastFromName}: ${room.lastText}"
    }
    ListRowBody(
        icon = {
            SymbolIcon("person.3.fill", size = 22.dp, tint = Color.accentColor)
            Spacer(Modifier.size(12.dp))
        },
        title = room.name,
        subtitle = preview,
        stamp = room.lastMessageAt,
        unread = room.unread,
        badge = if (!room.canWrite) "nur lesen" else null,
    )
}

@Composable
internal fun ShiftRow(member: ShiftMember, unread: Int) {
    ListRowBody(
        icon = {
            Box(
                Modifier
                    .size(12.dp)
                    .clip(CircleShape)
                    .background(if (member.isOnline) Color.systemGreen else Color.systemGray.copy(alpha = 0.4f)),
            )
            Spacer(Modifier.size(12.dp))
        },
        title = member.name,
        subtitle = member.role.ifBlank { null },
        stamp = null,
        unread = unread,
    )
}

@Composable
internal fun ChatRow(partner: ChatPartnerModel, name: String) {
    ListRowBody(
        icon = {
            SymbolIcon("person.crop.circle.fill", size = 22.dp, tint = Color.systemGray)
            Spacer(Modifier.size(12.dp))
        },
        title = name,
        subtitle = partner.lastText,
        stamp = partner.lastMessageAt,
        unread = partner.unread,
    )
}

@Composable
internal fun OrderQuestionThreadRow(thread: OrderQuestionThread) {
    ListRowBody(
        icon = {
            SymbolIcon(
                if (thread.isClosed) "checkmark.bubble" else "questionmark.bubble.fill",
                size = 28.dp,
                tint = when {
                    thread.isClosed -> Color.systemGray
                    thread.hasUnread -> Color.systemOrange
                    else -> Color.accentColor
                },
            )
            Spacer(Modifier.size(10.dp))
        },
        title = thread.title,
        subtitle = listOf(thread.partnerLabel, thread.lastText).filter { it.isNotBlank() }.joinToString(" – "),
        stamp = thread.lastAt,
        unread = thread.unread,
        badge = if (thread.isClosed) OrderQuestionLabel.closedBadge else null,
    )
}

@Composable
internal fun SupportTicketRow(ticket: SupportTicketModel, onClick: () -> Unit) {
    val closed = ticket.status.equals("closed", ignoreCase = true)
    Row(Modifier.fillMaxWidth().clickable { onClick() }, verticalAlignment = Alignment.CenterVertically) {
        SymbolIcon(
            if (closed) "checkmark.circle" else "lifepreserver",
            size = 22.dp,
            tint = if (closed) Color.systemGray else Color.accentColor,
        )
        Spacer(Modifier.size(12.dp))
        Column(Modifier.weight(1f)) {
            Text(ticket.subject.ifBlank { "Anfrage #${ticket.id}" }, style = AppFont.body, color = Color.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
            val info = listOfNotNull(
                if (closed) "Geschlossen" else "Offen",
                if (ticket.isInternal) "Intern" else null,
                if (!ticket.isOwn) "Team" else null,
            ).joinToString(" · ")
            Text(info, style = AppFont.caption, color = if (closed) Color.secondaryLabel else Color.systemGreen)
        }
        shortStamp(ticket.updatedAt ?: ticket.createdAt)?.let { Text(it, style = AppFont.caption, color = Color.secondaryLabel) }
        Spacer(Modifier.size(8.dp))
        SymbolIcon("chevron.right", size = 13.dp, tint = Color.tertiaryLabel)
    }
}

/** Sprechblase: eigene rechts in Akzentfarbe, fremde links mit Absender. */
@Composable
internal fun Bubble(
    text: String,
    mine: Boolean,
    sender: String?,
    stamp: Date?,
    footer: String? = null,
    footerColor: Color = Color.secondaryLabel,
    italic: Boolean = false,
    below: @Composable () -> Unit = {},
) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        horizontalAlignment = if (mine) Alignment.End else Alignment.Start,
    ) {
        if (!mine && !sender.isNullOrBlank()) {
            Text(sender, style = AppFont.caption, color = Color.secondaryLabel, modifier = Modifier.padding(start = 12.dp, bottom = 2.dp))
        }
        Text(
            text,
            style = if (italic) AppFont.body.copy(fontStyle = androidx.compose.ui.text.font.FontStyle.Italic) else AppFont.body,
            color = if (mine) Color.White else Color.label,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(if (mine) Color.accentColor else Color.secondarySystemGroupedBackground)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        val line = listOfNotNull(footer, shortStamp(stamp)).joinToString(" · ")
        if (line.isNotEmpty()) {
            Text(line, style = AppFont.caption2, color = footerColor, modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp))
        }
        below()
    }
}

@Composable
internal fun ChatBubble(message: ChatMessageModel) {
    Bubble(text = message.text, mine = message.mine, sender = message.fromName, stamp = message.createdAt)
}

@Composable
internal fun RoomBubble(message: RoomMessageModel) {
    val sender = listOf(message.fromName, message.fromRole).filter { it.isNotBlank() }.let {
        if (it.size == 2) "${it[0]} (${it[1]})" else it.firstOrNull()
    }
    if (message.deleted) {
        Bubble(text = "Nachricht gelöscht", mine = message.mine, sender = sender, stamp = message.createdAt, italic = true)
    } else {
        Bubble(text = message.text, mine = message.mine, sender = sender, stamp = message.createdAt)
    }
}

@Composable
internal fun OrderQuestionBubble(message: OrderQuestionMessage) {
    Bubble(text = message.text, mine = message.mine, sender = message.fromLabel, stamp = message.createdAt)
}

/**
 * Support-Nachricht: eigene sind die des Benutzers mit dem eigenen Konto (oder ohne Konto-Angabe),
 * alle anderen kommen vom Support oder von Kolleginnen und Kollegen.
 */
@Composable
internal fun SupportBubble(message: SupportMessageModel, ownAccountKey: String?) {
    val fromUser = message.sender == "user"
    val mine = fromUser && (message.authorAccount.isNullOrBlank() || message.authorAccount == ownAccountKey)
    val sender = message.authorName?.takeIf { it.isNotBlank() } ?: if (fromUser) null else "Support"
    Bubble(text = message.message, mine = mine, sender = sender, stamp = message.createdAt)
}
