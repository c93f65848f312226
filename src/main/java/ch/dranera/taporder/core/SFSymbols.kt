/*
 * Resolves Apple-style symbol names such as "eye.slash" to icons that Compose can draw.
 * symbolVector is a pure lookup from a name to a Material icon or an SFShapes vector. Any name it
 * does not list gets an outlined circle, so callers always receive an icon. SymbolIcon first
 * checks appSymbolDrawables, which maps a name to a drawable resource. A hit is drawn from that
 * resource, enlarged by APP_SYMBOL_SCALE inside a box of the requested size; a miss goes through
 * symbolVector. Because that map is consulted first, adding a name to it overrides the vector
 * table for that name.
 */
package ch.dranera.taporder.core

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.*
import androidx.compose.material.icons.automirrored.outlined.*
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Multiplier from the requested layout size to the drawn size of bundled drawables only; vector
 * icons are not scaled. With the default size of 20.dp the drawable is drawn at 20 × 1.15 = 23.dp,
 * while its box still takes up 20.dp in the layout. Raising this value enlarges only the bundled
 * icons, and they spread further past their box, which can overlap neighbouring content.
 */
private const val APP_SYMBOL_SCALE = 1.15f

/** Maps an SF Symbol name to a Material icon or custom shape; unknown names fall back to an outlined circle. */
@Suppress("LongMethod")
fun symbolVector(name: String): ImageVector =
    when (name) {
        "cart" -> Icons.Filled.ShoppingCart
        "cart.badge.plus" -> Icons.Filled.AddShoppingCart
        "bag.fill" -> Icons.Filled.ShoppingBag
        "bag.badge.checkmark" -> Icons.Filled.ShoppingBag
        "tray" -> Icons.Outlined.Inbox
        "tray.full" -> Icons.Filled.Inbox
        "tray.full.fill" -> Icons.Filled.Inbox
        "tray.and.arrow.up" -> Icons.Filled.Outbox
        "list.bullet" -> Icons.AutoMirrored.Filled.ListAlt
        "list.bullet.rectangle" -> Icons.AutoMirrored.Filled.ListAlt
        "list.bullet.rectangle.portrait" -> Icons.AutoMirrored.Filled.ListAlt
        "checkmark.circle" -> Icons.Outlined.CheckCircle
        "checkmark.circle.fill" -> Icons.Filled.CheckCircle
        "checkmark.icloud.fill" -> Icons.Filled.CloudDone
        "xmark.circle" -> Icons.Outlined.Cancel
        "xmark.circle.fill" -> Icons.Filled.Cancel
        "clock" -> Icons.Outlined.Schedule
        "clock.fill" -> Icons.Filled.Schedule
        "clock.badge.checkmark" -> Icons.Filled.AlarmOn
        "clock.badge.exclamationmark" -> Icons.Filled.PendingActions
        "clock.arrow.circlepath" -> Icons.Filled.History
        "hourglass" -> Icons.Filled.HourglassEmpty
        "fork.knife" -> Icons.Filled.Restaurant
        "gear" -> Icons.Filled.Settings
        "gearshape.fill" -> Icons.Filled.Settings
        "gearshape" -> Icons.Filled.Settings
        "person" -> Icons.Outlined.Person
        "person.2" -> Icons.Outlined.Group
        "person.3" -> Icons.Outlined.Groups
        "person.2.fill" -> Icons.Filled.Group
        "person.3.fill" -> Icons.Filled.Groups
        "person.2.wave.2" -> Icons.Filled.Groups2
        "person.fill" -> Icons.Filled.Person
        "person.fill.checkmark" -> Icons.Filled.HowToReg
        "person.crop.circle.badge.checkmark" -> Icons.Filled.HowToReg
        "person.crop.circle.badge.questionmark" -> Icons.Filled.PersonSearch
        "scope" -> Icons.Filled.CenterFocusStrong
        "camera.viewfinder" -> Icons.Filled.CenterFocusWeak
        "qrcode.viewfinder" -> Icons.Filled.QrCodeScanner
        "barcode.viewfinder" -> Icons.Filled.DocumentScanner
        "qrcode" -> Icons.Filled.QrCode2
        "number" -> Icons.Filled.Tag
        "number.circle" -> Icons.Outlined.Tag
        "number.square" -> Icons.Filled.Tag
        "wallet.pass" -> Icons.Filled.Wallet
        "creditcard" -> Icons.Outlined.CreditCard
        "creditcard.fill" -> Icons.Filled.CreditCard
        "creditcard.and.123" -> Icons.Filled.CreditCard
        "creditcard.wireless" -> Icons.Filled.Contactless
        "creditcard.trianglebadge.exclamationmark" -> Icons.Filled.CreditCardOff
        "plus" -> Icons.Filled.Add
        "plus.circle" -> Icons.Outlined.AddCircle
        "plus.circle.fill" -> Icons.Filled.AddCircle
        "minus" -> Icons.Filled.Remove
        "minus.circle" -> Icons.Outlined.RemoveCircleOutline
        "minus.circle.fill" -> Icons.Filled.RemoveCircle
        "trash" -> Icons.Outlined.Delete
        "trash.fill" -> Icons.Filled.Delete
        "square.and.pencil" -> Icons.Filled.Edit
        "pencil" -> Icons.Filled.Edit
        "person.text.rectangle" -> Icons.Outlined.Badge
        "checkmark" -> Icons.Filled.Check
        "checkmark.shield.fill" -> Icons.Filled.VerifiedUser
        "keyboard" -> Icons.Filled.Keyboard
        "xmark" -> Icons.Filled.Close
        "xmark.octagon" -> Icons.Outlined.Dangerous
        "xmark.octagon.fill" -> Icons.Filled.Dangerous
        "exclamationmark.triangle.fill" -> Icons.Filled.Warning
        "exclamationmark.triangle" -> Icons.Outlined.Warning
        "exclamationmark.circle" -> Icons.Outlined.ErrorOutline
        "exclamationmark.circle.fill" -> Icons.Filled.Error
        "exclamationmark.bubble.fill" -> Icons.Filled.Feedback
        "pencil.line" -> Icons.Filled.EditNote
        "eye" -> Icons.Filled.Visibility
        "eye.slash" -> Icons.Filled.VisibilityOff
        "delete.left" -> SFShapes.deleteLeft
        "text.bubble" -> Icons.Outlined.ChatBubbleOutline
        "checkmark.bubble.fill" -> Icons.Filled.MarkChatRead
        "chevron.right" -> SFShapes.chevronRight
        "chevron.up" -> SFShapes.chevronUp
        "chevron.down" -> SFShapes.chevronDown
        "chevron.right.circle.fill" -> Icons.Filled.ArrowCircleRight
        "info.circle" -> Icons.Outlined.Info
        "info.circle.fill" -> Icons.Filled.Info
        "ellipsis" -> Icons.Filled.MoreHoriz
        "ellipsis.circle" -> Icons.Filled.MoreHoriz
        "arrow.up" -> Icons.Filled.ArrowUpward
        "arrow.down" -> Icons.Filled.ArrowDownward
        "arrow.left" -> Icons.AutoMirrored.Filled.ArrowBack
        "arrow.right" -> Icons.AutoMirrored.Filled.ArrowForward
        "arrow.left.arrow.right" -> Icons.Filled.SwapHoriz
        "arrow.up.and.down.and.arrow.left.and.right" -> Icons.Filled.OpenWith
        "arrow.down.circle" -> Icons.Outlined.ArrowCircleDown
        "arrow.down.circle.fill" -> Icons.Filled.ArrowCircleDown
        "arrow.down.to.line" -> Icons.Filled.VerticalAlignBottom
        "arrow.uturn.left" -> Icons.AutoMirrored.Filled.Undo
        "arrow.uturn.down" -> Icons.AutoMirrored.Filled.Undo
        "arrow.uturn.backward" -> Icons.AutoMirrored.Filled.Undo
        "arrow.uturn.backward.circle" -> Icons.Outlined.Replay
        "arrow.uturn.forward.circle.fill" -> Icons.AutoMirrored.Filled.Redo
        "arrow.counterclockwise.circle.fill" -> Icons.Filled.Replay
        "arrow.up.and.down" -> Icons.Filled.SwapVert
        "arrow.turn.down.right" -> Icons.Filled.SubdirectoryArrowRight
        "arrow.triangle.branch" -> Icons.AutoMirrored.Filled.CallSplit
        "paperplane" -> Icons.AutoMirrored.Outlined.Send
        "paperplane.fill" -> Icons.AutoMirrored.Filled.Send
        "square" -> Icons.Filled.Square
        "largecircle.fill.circle" -> Icons.Filled.RadioButtonChecked
        "circle" -> Icons.Filled.RadioButtonUnchecked
        "circle.fill" -> Icons.Filled.Circle
        "banknote" -> Icons.Filled.Money
        "banknote.fill" -> Icons.Filled.Money
        "iphone" -> Icons.Filled.PhoneIphone
        "iphone.gen3" -> Icons.Filled.Smartphone
        "iphone.gen3.radiowaves.left.and.right" -> Icons.Filled.TapAndPlay
        "iphone.radiowaves.left.and.right" -> Icons.Filled.TapAndPlay
        "iphone.slash" -> Icons.Filled.MobileOff
        "ipad.and.iphone" -> Icons.Filled.Devices
        "ipad.landscape" -> Icons.Filled.Tablet
        "bubble.left.and.bubble.right" -> Icons.Outlined.Forum
        "bubble.left.and.bubble.right.fill" -> Icons.Filled.Forum
        "questionmark.bubble" -> Icons.AutoMirrored.Outlined.ContactSupport
        "questionmark.bubble.fill" -> Icons.Filled.ContactSupport
        "megaphone" -> Icons.Outlined.Campaign
        "megaphone.fill" -> Icons.Filled.Campaign
        "hand.tap" -> Icons.Filled.TouchApp
        "hand.point.up.left" -> Icons.Outlined.TouchApp
        "hand.point.up.left.fill" -> Icons.Filled.TouchApp
        "hand.thumbsup.fill" -> Icons.Filled.ThumbUp
        "lock.fill" -> Icons.Filled.Lock
        "lock.shield" -> Icons.Outlined.Security
        "lock.square.fill" -> Icons.Filled.Lock
        "lock.open" -> Icons.Outlined.LockOpen
        "lifepreserver" -> Icons.Outlined.Support
        "lifepreserver.fill" -> Icons.Filled.Support
        "bolt.fill" -> Icons.Filled.Bolt
        "wave.3.right" -> Icons.Filled.Nfc
        "wave.3.right.circle" -> Icons.Outlined.Contactless
        "wave.3.right.circle.fill" -> Icons.Filled.Contactless
        "wifi.exclamationmark" -> Icons.Filled.SignalWifiConnectedNoInternet4
        "wifi.slash" -> Icons.Filled.WifiOff
        "globe" -> Icons.Outlined.Language
        "globe.badge.chevron.backward" -> Icons.Filled.PublicOff
        "arrow.clockwise" -> Icons.Filled.Refresh
        "arrow.clockwise.circle.fill" -> Icons.Filled.Refresh
        "arrow.3.trianglepath" -> Icons.Filled.Recycling
        "arrow.triangle.2.circlepath" -> Icons.Filled.Sync
        "arrow.up.circle.fill" -> Icons.Filled.ArrowCircleUp
        "arrow.up.forward.square" -> Icons.AutoMirrored.Filled.OpenInNew
        "arrow.down.app.fill" -> Icons.Filled.GetApp
        "square.and.arrow.up" -> Icons.Filled.Share
        "photo" -> Icons.Filled.Photo
        "photo.on.rectangle" -> Icons.Filled.PhotoLibrary
        "photo.badge.plus" -> Icons.Filled.AddPhotoAlternate
        "camera" -> Icons.Outlined.PhotoCamera
        "camera.fill" -> Icons.Filled.CameraAlt
        "checkmark.seal" -> Icons.Outlined.Verified
        "checkmark.seal.fill" -> Icons.Filled.Verified
        "moon.zzz.fill" -> Icons.Filled.Bedtime
        "sun.max" -> Icons.Outlined.WbSunny
        "sun.max.fill" -> Icons.Filled.WbSunny
        "sun.min" -> Icons.Filled.Brightness5
        "sunrise.fill" -> Icons.Filled.WbTwilight
        "circle.lefthalf.filled" -> Icons.Filled.Contrast
        "envelope" -> Icons.Outlined.Email
        "envelope.fill" -> Icons.Filled.Email
        "envelope.arrow.triangle.branch" -> Icons.AutoMirrored.Filled.ForwardToInbox
        "square.on.square" -> Icons.Outlined.FilterNone
        "square.stack.3d.up.fill" -> Icons.Filled.Layers
        "rectangle.on.rectangle" -> Icons.Filled.Layers
        "plus.rectangle.on.rectangle" -> Icons.Filled.AddCard
        "square.grid.2x2" -> Icons.Outlined.GridView
        "rectangle.grid.2x2" -> SFShapes.rectangleGrid2x2
        "tablecells" -> Icons.Filled.TableRestaurant
        "folder" -> Icons.Outlined.Folder
        "folder.fill" -> Icons.Filled.Folder
        "archivebox" -> Icons.Outlined.Archive
        "archivebox.fill" -> Icons.Filled.Archive
        "display" -> Icons.Filled.DesktopWindows
        "map" -> Icons.Outlined.Map
        "map.fill" -> Icons.Filled.Map
        "location.fill" -> Icons.Filled.LocationOn
        "magnifyingglass" -> Icons.Filled.Search
        "slash.circle" -> Icons.Outlined.Block
        "link" -> Icons.Filled.Link
        "link.badge.minus" -> Icons.Filled.LinkOff
        "video.slash.fill" -> Icons.Filled.VideocamOff
        "storefront" -> Icons.Filled.Storefront
        "flame.fill" -> Icons.Filled.Whatshot
        "flame" -> Icons.Filled.Whatshot
        "ticket.fill" -> Icons.Filled.ConfirmationNumber
        "ticket" -> Icons.Filled.ConfirmationNumber
        "rectangle.badge.minus" -> Icons.Outlined.RemoveCircleOutline
        "chevron.left" -> SFShapes.chevronLeft
        "tv" -> Icons.Filled.Tv
        "graduationcap.fill" -> Icons.Filled.School
        "wineglass" -> Icons.Filled.WineBar
        "chair" -> Icons.Filled.Chair
        "star.fill" -> Icons.Filled.Star
        "asterisk" -> Icons.Filled.Emergency
        "questionmark.circle.fill" -> Icons.AutoMirrored.Filled.Help
        "questionmark.circle" -> Icons.AutoMirrored.Outlined.Help
        "exclamationmark.shield.fill" -> Icons.Filled.GppMaybe
        "tag.fill" -> Icons.Filled.LocalOffer
        "shippingbox" -> Icons.Filled.Inventory2
        "line.3.horizontal" -> Icons.Filled.Menu
        "allergens" -> Icons.Filled.Spa
        "rectangle.portrait.and.arrow.right" -> Icons.AutoMirrored.Filled.Logout

        else -> Icons.Outlined.Circle // Fallback
    }

/**
 * Renders an SF Symbol by its Apple name (e.g. "eye.slash"), preferring a bundled app drawable
 * and otherwise falling back to Material Icons.
 */
@Composable
fun SymbolIcon(
    name: String,
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    tint: Color = LocalContentColor.current,
    contentDescription: String? = null,
    weight: FontWeight? = null,
) {
    // Exact, case-sensitive lookup by the full name string. The result is passed to
    // painterResource, so each entry is a drawable resource id. A name missing from the map yields
    // null and falls through to the vector path; a name present here never reaches symbolVector,
    // even if that table also lists it.
    val appSymbol = appSymbolDrawables[name]
    // The bundled drawable path is taken only for names that have an entry; everything else keeps
    // the Material or SFShapes vector from symbolVector.
    if (appSymbol != null) {
        // The caller's modifier and size go on this Box, not on the icon, so the footprint
        // reported to the surrounding layout matches the vector path exactly. Center alignment
        // spreads the enlarged icon evenly past the box. With 20.dp the icon draws at 23.dp, so it
        // extends 1.5.dp beyond the box on each side.
        Box(
            modifier = modifier.size(size),
            contentAlignment = Alignment.Center,
        ) {
            // requiredSize forces the icon to size × APP_SYMBOL_SCALE even though the Box's
            // constraints cap it at size. With plain size() the icon would be clamped back to the
            // box and the scaling would have no effect. The tint is applied to the drawable as
            // well, so a multi-colour drawable is drawn in a single colour. Passing
            // Color.Unspecified keeps the drawable's own colours. The contentDescription goes on
            // this inner icon, while the box itself carries none.
            Icon(
                painter = painterResource(appSymbol),
                contentDescription = contentDescription,
                tint = tint,
                modifier = Modifier.requiredSize(size * APP_SYMBOL_SCALE),
            )
        }
        // The early return stops a second icon from being drawn after the drawable path. Without
        // it, the vector for the same name, or the outlined-circle fallback, would be drawn on top
        // of or next to the bundled drawable.
        return
    }

    // The vector path draws the result of symbolVector at exactly size, with no scaling. An
    // unrecognised name renders the outlined circle rather than failing or drawing nothing, so a
    // typo in a name shows up as a visible circle. The caller's modifier is applied directly to
    // the icon here. That gives the same footprint as the Box on the drawable path, so switching a
    // name between the two paths does not shift the layout.
    Icon(
        imageVector = symbolVector(name),
        contentDescription = contentDescription,
        tint = tint,
        modifier = modifier.size(size)
    )
}
