/*
 * Holds the fixed, input-free pieces of the messages and support screens as shared composable
 * lambdas: section headers, vertical spacers, empty-state and no-match messages, and a loading
 * indicator. Each field wraps its block in composableLambdaInstance with a fixed integer key, so
 * every use reads the same instance instead of building a new lambda on each composition. Fields
 * typed Function3 take the LazyItemScope of a lazy-list item and never read it. Function2 fields
 * are plain content slots, and two of them are passed in as the row content of other fields here.
 * Every block first tests its changed flags and, when nothing asks it to run, skips to the end of
 * its group so the nodes from the last pass stay in place.
 */
package ch.dranera.taporder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.layout.SpacerKt
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ProgressIndicatorKt
import androidx.compose.material3.TextKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import ch.dranera.taporder.core.AppFont
import ch.dranera.taporder.core.AppThemeKt
import ch.dranera.taporder.core.SFSymbolsKt

/**
 * A Kotlin object, so each field is built once, when the object is first accessed, and then shared
 * by every composition that reads it. The blocks read only string literals, fixed sizes and other
 * fields of this object, so one instance can serve every caller.
 */
internal object `ComposableSingletons$MessagesAndSupportViewKt` {
    /**
     * Lazy-list item that shows the section header "Chats". The integer passed first is the key of
     * this lambda's group in the composer, and the false after it is the tracked argument; the
     * body reads only constant text.
     */
    internal val `lambda$_2053607152`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -2053607152,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C350@16537L34:MessagesAndSupportView.kt#kc6nvs")
                // Bit 0 of changed is the force flag, and 0x11 tests it together with bit 4. With
                // changed=16, 16 and 0x11 gives 16, so the first argument is false and the force
                // bit is 0, and the composer may skip. With changed=17 the force bit is set, and
                // with changed=0 the first argument is true, so in both cases the body is
                // requested.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // Trace events are recorded only while a trace is being captured, so a normal
                    // frame pays only for this check.
                    if (ComposerKt.isTraceInProgress()) {
                        // The label and key identify this block in trace tooling. Each start here
                        // is paired with the traceEventEnd after the content, inside the same
                        // branch.
                        ComposerKt.traceEventStart(
                            -2053607152,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-2053607152.<anonymous> (MessagesAndSupportView.kt:350)"
                        )
                    }
                    // Emits the header through InsetGroupedSectionHeader and passes this composer
                    // along, so the header becomes part of this lambda's group.
                    InsetGroupedSectionHeader("Chats", composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    // On a skipped pass the composer keeps the header emitted last time and moves
                    // past it. Without this call the group would end with no children recorded,
                    // and the earlier header would be dropped.
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item with the header "Schicht" (German for shift). Its layout matches the "Chats"
     * item above, but it has its own key, so each keeps a separate group.
     */
    internal val `lambda$208613067`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            208613067,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C365@17290L36:MessagesAndSupportView.kt#kc6nvs")
                // Bits 1 to 3 are not in the 0x11 mask, so the change state recorded there never
                // affects the decision. For example, changed=30 (binary 11110) masks to 16 and
                // still lets the composer skip.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            208613067,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$208613067.<anonymous> (MessagesAndSupportView.kt:365)"
                        )
                    }
                    // Only the header text differs between this item and the other header items in
                    // this object.
                    InsetGroupedSectionHeader("Schicht", composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    // A skipped pass leaves the existing "Schicht" header untouched.
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Content slot showing "Keine weiteren Mitarbeitenden in dieser Schicht." (no further staff in
     * this shift). It has no scope parameter because it is not a list item itself. The lazy item
     * below passes it as the content of an inset grouped row.
     */
    internal val `lambda$_1973678064`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1973678064,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C369@17512L225:MessagesAndSupportView.kt#kc6nvs")
                // For a Function2 whose only inputs are the composer and changed, only bits 0 and
                // 1 are tested. With changed=2, 2 and 3 gives 2, so the first argument is false
                // and the force bit is clear, and a skip is allowed. changed=3 forces a run, and
                // changed=0 requests one.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1973678064,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-1973678064.<anonymous> (MessagesAndSupportView.kt:369)"
                        )
                    }
                    // The subheadline style from AppFont and the secondary label color are the
                    // only appearance settings given. No modifier is passed, so the text is laid
                    // out at its natural size inside the row.
                    val style = AppFont.INSTANCE.getSubheadline()
                    TextKt.Text_Nvy7gAk(
                        "Keine weiteren Mitarbeitenden in dieser Schicht.",
                        null,
                        AppThemeKt.getSecondaryLabel(Color.Companion),
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composer,
                        6,
                        0,
                        131066
                    )
                    // The trace end runs only after the Text call has returned, which keeps it
                    // inside the same trace event as the start.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    // On a skip the text emitted last time stays in the row.
                    composer.skipToGroupEnd()
                }
            }
        ) as Function2<Composer, Int, Unit>

    /**
     * Lazy-list item that places the no-other-staff message inside an inset grouped row. The
     * content field is read when this item composes, not when this object is initialized, so the
     * order of the fields does not matter for it.
     */
    internal val `lambda$_400334663`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -400334663,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C368@17432L327:MessagesAndSupportView.kt#kc6nvs")
                // The same mask as the other list items. With changed=1, 1 and 0x11 gives 1, which
                // is not 16, so both arguments ask for a run.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -400334663,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-400334663.<anonymous> (MessagesAndSupportView.kt:368)"
                        )
                    }
                    // Passes the shared content lambda rather than creating a new one. The row
                    // therefore receives the identical instance on every pass and can treat its
                    // content as unchanged.
                    MessagesAndSupportViewKt.`_access$InsetGroupedRow_WH_ejsw`(
                        0,
                        1,
                        null,
                        false,
                        0.0f,
                        `lambda$_1973678064`,
                        composer,
                        197046,
                        24
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item with the header "Letzte Chats" (recent chats). The text is a literal, so the
     * header never depends on data.
     */
    internal val `lambda$_2057442920`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -2057442920,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C394@18747L41:MessagesAndSupportView.kt#kc6nvs")
                // If only the scope's change bits vary between passes, this test gives the same
                // answer, because the scope is never read.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -2057442920,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-2057442920.<anonymous> (MessagesAndSupportView.kt:394)"
                        )
                    }
                    // The header text is passed straight to InsetGroupedSectionHeader, so any
                    // change to how the header looks happens there, not here.
                    InsetGroupedSectionHeader("Letzte Chats", composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item that adds only vertical space, 24 dp tall, between list content. Spacer draws
     * nothing.
     */
    internal val `lambda$339844020`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            339844020,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C409@19652L30:MessagesAndSupportView.kt#kc6nvs")
                // The same skip test as the header items. A spacer with constant height has no
                // input that could change, so skips are the usual outcome once it has been
                // composed.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            339844020,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$339844020.<anonymous> (MessagesAndSupportView.kt:409)"
                        )
                    }
                    // height fixes the spacer at 24 dp. Dp.constructor_impl wraps the float as a
                    // Dp value class.
                    SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(24.0f)), composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Content slot whose body emits no UI. When it runs, it only opens and closes the trace event
     * around an empty block.
     */
    internal val `lambda$723837018`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            723837018,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C:MessagesAndSupportView.kt#kc6nvs")
                // Because nothing is emitted, the running branch and the skipped branch leave the
                // same empty group.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            723837018,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$723837018.<anonymous> (MessagesAndSupportView.kt:802)"
                        )
                    }
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function2<Composer, Int, Unit>

    /**
     * Lazy-list item shown when a room has no messages, with the text "Noch keine Nachrichten in
     * diesem Raum." (no messages in this room yet).
     */
    internal val `lambda$819205639`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            819205639,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1217@51617L389:MessagesAndSupportView.kt#kc6nvs")
                // A skip here keeps the centered message from the previous pass, along with its
                // padding.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            819205639,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$819205639.<anonymous> (MessagesAndSupportView.kt:1217)"
                        )
                    }
                    // The footnote style, the secondary label color and center alignment are read
                    // into locals before the Text call. Text receives the alignment boxed with
                    // TextAlign.box_impl, because that parameter slot holds an object rather than
                    // the raw inline value.
                    val style = AppFont.INSTANCE.getFootnote()
                    val secondaryLabel = AppThemeKt.getSecondaryLabel(Color.Companion)
                    val textAlign = TextAlign.Companion.getCenter_e0LSkKk()
                    // The modifier spans the full width with 24 dp of top padding and no padding
                    // on the other sides. Full width gives TextAlign.Center room to act: without
                    // it, the text box would be only as wide as the text, and the message would
                    // sit at the start of the item.
                    TextKt.Text_Nvy7gAk(
                        "Noch keine Nachrichten in diesem Raum.",
                        PaddingKt.`padding_qDBjuR0$default`(
                            SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                            0.0f,
                            Dp.constructor_impl(24.0f),
                            0.0f,
                            0.0f,
                            13,
                            null
                        ),
                        secondaryLabel,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        TextAlign.box_impl(textAlign),
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composer,
                        54,
                        0,
                        130040
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Content slot for the empty state of the queries list. It stacks a question-bubble symbol,
     * "Keine Rückfragen." (no queries) and a caption saying that queries from the Ausgabe about
     * orders appear here, one thread per order. The lazy item below passes it into an inset
     * grouped row.
     */
    internal val `lambda$1095563333`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1095563333,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1633@70309L944:MessagesAndSupportView.kt#kc6nvs")
                // A skip keeps the whole column node and its three children from the last pass.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1095563333,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$1095563333.<anonymous> (MessagesAndSupportView.kt:1633)"
                        )
                    }
                    // Full width with 18 dp above and below the column. The horizontal padding is
                    // zero because the padding call leaves it at its default.
                    val modifier = PaddingKt.`padding_VpY3zN4$default`(
                        SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                        0.0f,
                        Dp.constructor_impl(18.0f),
                        1,
                        null
                    )
                    // Children are centered horizontally inside the full-width column, which
                    // places the icon and the short line in the middle of the row.
                    val centerHorizontally = Alignment.Companion.getCenterHorizontally()
                    // spacedBy places 10 dp between each pair of neighbouring children and none at
                    // the ends. With the three children here, the column adds 20 dp of gaps in
                    // total.
                    val vertical: Arrangement.Vertical = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(10.0f))
                    // Column layout node
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        1341605231,
                        "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
                    )
                    // The measure policy is built from the arrangement and alignment before the
                    // node exists, because it reaches the node only through the updater below.
                    val policy = ColumnKt.columnMeasurePolicy(vertical, centerHorizontally, composer, 54)
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -1159599143,
                        "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh"
                    )
                    // hashCode() reduces the current composite key to the Int passed to
                    // setCompositeKeyHash, so the node knows its position in the composition.
                    val hashCode = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                    // The composition locals in scope at this point are captured so that the node
                    // can resolve them later, for example for density or layout direction.
                    val currentCompositionLocalMap = composer.getCurrentCompositionLocalMap()
                    // Resolves any composed elements of the padding and fill-width chain in this
                    // composition before the chain is set on the node.
                    val materializedModifier = ComposedModifierKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.getConstructor()
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -553112988,
                        "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp"
                    )
                    // Node emission needs an Applier. If the composer's applier is not one,
                    // invalidApplier stops composition with an error rather than emitting into the
                    // wrong tree.
                    if (composer.getApplier() !is Applier<*>) {
                        ComposablesKt.invalidApplier()
                    }
                    // startReusableNode opens the node's group. On the first insertion createNode
                    // builds a new layout node. On later passes useNode takes the node already
                    // stored in that slot, so the same node object survives recomposition.
                    composer.startReusableNode()
                    if (composer.getInserting()) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    // Updater.set applies a value only when the node is new or the value differs
                    // from the one stored on the last pass. An unchanged policy, set of locals or
                    // hash therefore causes no node update.
                    val updater = Updater.constructor_impl(composer)
                    Updater.set_impl_2(updater, policy, ComposeUiNode.Companion.getSetMeasurePolicy())
                    Updater.set_impl_2(
                        updater,
                        currentCompositionLocalMap,
                        ComposeUiNode.Companion.getSetResolvedCompositionLocals()
                    )
                    Updater.set_impl_2(updater, hashCode, ComposeUiNode.Companion.getSetCompositeKeyHash())
                    // reconcile runs its block on every pass without comparing a stored value.
                    // Here that block is the deactivated-node assertion.
                    Updater.reconcile_impl(updater, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
                    // The modifier is set last, after the policy, the locals and the key hash.
                    Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.Companion.getSetModifier())
                    ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
                    // ColumnScopeInstance is the receiver that column children would use for
                    // weight or alignment modifiers. None of the children here reads it.
                    val scope: ColumnScope = ColumnScopeInstance.INSTANCE
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -164928883,
                        "C1640@70676L75,1641@70780L84,1642@70893L334:MessagesAndSupportView.kt#kc6nvs"
                    )
                    // Draws the "questionmark.bubble" symbol at 36 dp in the tertiary label color
                    // through SymbolIcon_1WOgKVk, above the two lines of text.
                    SFSymbolsKt.SymbolIcon_1WOgKVk(
                        "questionmark.bubble",
                        null,
                        Dp.constructor_impl(36.0f),
                        AppThemeKt.getTertiaryLabel(Color.Companion),
                        null,
                        null,
                        composer,
                        390,
                        50
                    )
                    val style = AppFont.INSTANCE.getSubheadline()
                    // The short title uses the subheadline style and no alignment. A single line
                    // is already centered by the column's horizontal alignment.
                    TextKt.Text_Nvy7gAk(
                        "Keine Rückfragen.",
                        null,
                        AppThemeKt.getSecondaryLabel(Color.Companion),
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composer,
                        6,
                        0,
                        131066
                    )
                    // The caption may wrap over several lines. The column's alignment only
                    // positions the text box, while TextAlign.Center centers each wrapped line
                    // inside that box.
                    val style2 = AppFont.INSTANCE.getCaption()
                    TextKt.Text_Nvy7gAk(
                        "Hier erscheinen Rückfragen der Ausgabe zu Bestellungen – je Bestellung ein Verlauf.",
                        null,
                        AppThemeKt.getSecondaryLabel(Color.Companion),
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        TextAlign.box_impl(TextAlign.Companion.getCenter_e0LSkKk()),
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style2,
                        composer,
                        6,
                        0,
                        130042
                    )
                    // The two ends before endNode close the content markers opened after setup.
                    // endNode then finishes the column node, and the three ends after it close the
                    // ReusableComposeNode, Layout and Column markers in reverse order of opening.
                    // Every start in this block has exactly one end.
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    composer.endNode()
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    // The trace end comes after all markers are closed, so the traced span covers
                    // the whole column.
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function2<Composer, Int, Unit>

    /**
     * Lazy-list item that places the queries empty state, inside an inset grouped row, under a 22
     * dp top margin. The column wrapper exists to carry that padding and the full width.
     */
    internal val `lambda$1914392006`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1914392006,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1631@70154L1139:MessagesAndSupportView.kt#kc6nvs")
                // With changed=48 (binary 110000), 48 and 0x11 gives 16, the same result as 16
                // alone. The extra bit 5 is ignored and a skip is still allowed.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1914392006,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$1914392006.<anonymous> (MessagesAndSupportView.kt:1631)"
                        )
                    }
                    // Full width, with 22 dp of top padding only. The start, end and bottom
                    // padding are all zero.
                    val modifier = PaddingKt.`padding_qDBjuR0$default`(
                        SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                        0.0f,
                        Dp.constructor_impl(22.0f),
                        0.0f,
                        0.0f,
                        13,
                        null
                    )
                    // Column layout node
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        1341605231,
                        "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
                    )
                    // Top arrangement and start alignment are Column's defaults. With a single
                    // child, they only place the row at the top left of the padded area.
                    val policy = ColumnKt.columnMeasurePolicy(
                        Arrangement.INSTANCE.getTop(),
                        Alignment.Companion.getStart(),
                        composer,
                        0
                    )
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -1159599143,
                        "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh"
                    )
                    // Each layout node gets its own key hash and its own locals, read at this
                    // point, even though the values match those of the neighbouring nodes.
                    val hashCode = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                    val currentCompositionLocalMap = composer.getCurrentCompositionLocalMap()
                    val materializedModifier = ComposedModifierKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.getConstructor()
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -553112988,
                        "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp"
                    )
                    // The applier check is repeated for every node this block emits, not once per
                    // block.
                    if (composer.getApplier() !is Applier<*>) {
                        ComposablesKt.invalidApplier()
                    }
                    // For this list item, the column is created on the item's first composition
                    // and reused on every recomposition after that.
                    composer.startReusableNode()
                    if (composer.getInserting()) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    // The same four updates as the other nodes here, in the same order, so the
                    // column is configured just like the empty-state column it contains.
                    val updater = Updater.constructor_impl(composer)
                    Updater.set_impl_2(updater, policy, ComposeUiNode.Companion.getSetMeasurePolicy())
                    Updater.set_impl_2(
                        updater,
                        currentCompositionLocalMap,
                        ComposeUiNode.Companion.getSetResolvedCompositionLocals()
                    )
                    Updater.set_impl_2(updater, hashCode, ComposeUiNode.Companion.getSetCompositeKeyHash())
                    Updater.reconcile_impl(updater, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
                    Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.Companion.getSetModifier())
                    ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
                    // The scope stays unused, because the only child receives no column modifiers.
                    val scope: ColumnScope = ColumnScopeInstance.INSTANCE
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        1947056305,
                        "C1632@70229L1046:MessagesAndSupportView.kt#kc6nvs"
                    )
                    // Puts the shared empty-state content into the inset grouped row. Reusing that
                    // field means the row sees the identical content instance on every pass.
                    MessagesAndSupportViewKt.`_access$InsetGroupedRow_WH_ejsw`(
                        0,
                        1,
                        null,
                        false,
                        0.0f,
                        `lambda$1095563333`,
                        composer,
                        197046,
                        24
                    )
                    // The content markers and the node are closed before the Layout and Column
                    // markers, which mirrors the order in which they were opened.
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    composer.endNode()
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item that adds 22 dp of vertical space.
     */
    internal val `lambda$_438773425`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -438773425,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1653@71359L30:MessagesAndSupportView.kt#kc6nvs")
                // This block emits one fixed Spacer, so running it again after a skip was allowed
                // would produce the same node.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -438773425,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-438773425.<anonymous> (MessagesAndSupportView.kt:1653)"
                        )
                    }
                    // The spacer has a fixed height of 22 dp.
                    SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(22.0f)), composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Content slot with "Keine offenen Rückfragen – alle erledigt." (no open queries, all done).
     * The text is centered across the full width, with 8 dp of vertical padding.
     */
    internal val `lambda$_1078377869`: Function2<Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1078377869,
            false,
            { composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1660@71836L431:MessagesAndSupportView.kt#kc6nvs")
                // The same two-bit test as the other content slots. With changed=2 a skip is
                // allowed, and any value with bit 0 set forces a run.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1078377869,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-1078377869.<anonymous> (MessagesAndSupportView.kt:1660)"
                        )
                    }
                    // The style, color and alignment are gathered first, and then a single Text
                    // call carries them together with the padded modifier.
                    val style = AppFont.INSTANCE.getSubheadline()
                    val secondaryLabel = AppThemeKt.getSecondaryLabel(Color.Companion)
                    val textAlign = TextAlign.Companion.getCenter_e0LSkKk()
                    // Full width again makes TextAlign.Center take effect. The 8 dp vertical
                    // padding applies equally above and below, and the horizontal padding stays
                    // zero.
                    TextKt.Text_Nvy7gAk(
                        "Keine offenen Rückfragen – alle erledigt.",
                        PaddingKt.`padding_VpY3zN4$default`(
                            SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                            0.0f,
                            Dp.constructor_impl(8.0f),
                            1,
                            null
                        ),
                        secondaryLabel,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        TextAlign.box_impl(textAlign),
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composer,
                        54,
                        0,
                        130040
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function2<Composer, Int, Unit>

    /**
     * Lazy-list item that adds 24 dp of vertical space.
     */
    internal val `lambda$_1723479637`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1723479637,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C1738@75658L30:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1723479637,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-1723479637.<anonymous> (MessagesAndSupportView.kt:1738)"
                        )
                    }
                    // The height is set only through the modifier, and Spacer has no other
                    // parameter that affects it.
                    SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(24.0f)), composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item shown while a history is loading. A full-width row centers a small column
     * holding a spinner and "Verlauf wird geladen …" (history is loading). The block emits two
     * nested layout nodes, a row and a column inside it.
     */
    internal val `lambda$485820661`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            485820661,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C2053@89883L723:MessagesAndSupportView.kt#kc6nvs")
                // A skip keeps both the row and the inner column. The indicator's animation is not
                // driven from this block.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            485820661,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$485820661.<anonymous> (MessagesAndSupportView.kt:2053)"
                        )
                    }
                    // The row spans the full width with 30 dp above and below, which gives the
                    // loading state a fixed margin inside the list.
                    val modifier = PaddingKt.`padding_VpY3zN4$default`(
                        SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                        0.0f,
                        Dp.constructor_impl(30.0f),
                        1,
                        null
                    )
                    // Center arrangement places the inner column in the middle of the row, and
                    // centerVertically aligns it to the row's middle vertically.
                    val center: Arrangement.Horizontal = Arrangement.INSTANCE.getCenter()
                    val centerVertically = Alignment.Companion.getCenterVertically()
                    // Row layout node
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        844473419,
                        "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
                    )
                    // The row's measure policy is built before its node, just like the column
                    // policies elsewhere in this object.
                    val policy = RowKt.rowMeasurePolicy(center, centerVertically, composer, 54)
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -1159599143,
                        "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh"
                    )
                    val hashCode = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                    val currentCompositionLocalMap = composer.getCurrentCompositionLocalMap()
                    val materializedModifier = ComposedModifierKt.materializeModifier(composer, modifier)
                    val constructor = ComposeUiNode.Companion.getConstructor()
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -553112988,
                        "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp"
                    )
                    if (composer.getApplier() !is Applier<*>) {
                        ComposablesKt.invalidApplier()
                    }
                    // The outer row node is opened here and stays open while the inner column is
                    // emitted. The column therefore becomes the row's child.
                    composer.startReusableNode()
                    if (composer.getInserting()) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val updater = Updater.constructor_impl(composer)
                    Updater.set_impl_2(updater, policy, ComposeUiNode.Companion.getSetMeasurePolicy())
                    Updater.set_impl_2(
                        updater,
                        currentCompositionLocalMap,
                        ComposeUiNode.Companion.getSetResolvedCompositionLocals()
                    )
                    Updater.set_impl_2(updater, hashCode, ComposeUiNode.Companion.getSetCompositeKeyHash())
                    Updater.reconcile_impl(updater, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
                    Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.Companion.getSetModifier())
                    ComposerKt.sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
                    // RowScopeInstance is the row's child receiver, and the inner column uses none
                    // of its modifiers.
                    val scope: RowScope = RowScopeInstance.INSTANCE
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        815440978,
                        "C2060@90208L376:MessagesAndSupportView.kt#kc6nvs"
                    )
                    // Inside the column, the spinner and the text are centered horizontally and
                    // spaced 8 dp apart, so there is one 8 dp gap between them.
                    val centerHorizontally = Alignment.Companion.getCenterHorizontally()
                    val vertical: Arrangement.Vertical = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(8.0f))
                    // Column layout node inside the row
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        1341605231,
                        "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
                    )
                    // The inner column gets a plain Modifier. Its size therefore comes from its
                    // two children, and the row centers it.
                    val columnModifier: Modifier = Modifier.Companion
                    val columnPolicy = ColumnKt.columnMeasurePolicy(vertical, centerHorizontally, composer, 54)
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -1159599143,
                        "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh"
                    )
                    // The inner column reads its own composite key hash. It differs from the row's
                    // because the node sits one level deeper in the composition.
                    val columnHashCode = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                    val columnCompositionLocalMap = composer.getCurrentCompositionLocalMap()
                    val columnMaterializedModifier = ComposedModifierKt.materializeModifier(composer, columnModifier)
                    val columnConstructor = ComposeUiNode.Companion.getConstructor()
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -553112988,
                        "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp"
                    )
                    if (composer.getApplier() !is Applier<*>) {
                        ComposablesKt.invalidApplier()
                    }
                    // Opening the inner node while the row node is still open is what nests it.
                    // The two endNode calls below must close the inner column first and the row
                    // second.
                    composer.startReusableNode()
                    if (composer.getInserting()) {
                        composer.createNode(columnConstructor)
                    } else {
                        composer.useNode()
                    }
                    // The inner column is configured through its own updater, so its values are
                    // compared against its own stored slots and not against the row's.
                    val columnUpdater = Updater.constructor_impl(composer)
                    Updater.set_impl_2(columnUpdater, columnPolicy, ComposeUiNode.Companion.getSetMeasurePolicy())
                    Updater.set_impl_2(
                        columnUpdater,
                        columnCompositionLocalMap,
                        ComposeUiNode.Companion.getSetResolvedCompositionLocals()
                    )
                    Updater.set_impl_2(columnUpdater, columnHashCode, ComposeUiNode.Companion.getSetCompositeKeyHash())
                    Updater.reconcile_impl(columnUpdater, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
                    Updater.set_impl_2(columnUpdater, columnMaterializedModifier, ComposeUiNode.Companion.getSetModifier())
                    ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
                    val columnScope: ColumnScope = ColumnScopeInstance.INSTANCE
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        2087521825,
                        "C2061@90347L93,2062@90469L89:MessagesAndSupportView.kt#kc6nvs"
                    )
                    // The spinner is fixed at 22 dp with a 2 dp stroke in the system gray color.
                    // This overload takes no progress value, so it spins indeterminately.
                    val indicatorModifier = SizeKt.size_3ABfNKs(Modifier.Companion, Dp.constructor_impl(22.0f))
                    val strokeWidth = Dp.constructor_impl(2.0f)
                    ProgressIndicatorKt.CircularProgressIndicator_4lLiAd8(
                        indicatorModifier,
                        AppThemeKt.getSystemGray(Color.Companion),
                        strokeWidth,
                        0L,
                        0,
                        0.0f,
                        composer,
                        390,
                        56
                    )
                    // The caption under the spinner uses the subheadline style and the secondary
                    // label color, with no alignment, because the column centers the single line.
                    val style = AppFont.INSTANCE.getSubheadline()
                    TextKt.Text_Nvy7gAk(
                        "Verlauf wird geladen …",
                        null,
                        AppThemeKt.getSecondaryLabel(Color.Companion),
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composer,
                        6,
                        0,
                        131066
                    )
                    // The first two ends close the inner column's content markers, and the first
                    // endNode closes the column. The next five ends close the column's
                    // ReusableComposeNode, Layout and Column markers and then the row's two
                    // content markers. The second endNode closes the row, and the last three ends
                    // close the row's ReusableComposeNode, Layout and Row markers. Ten starts and
                    // ten ends in all.
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    composer.endNode()
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    composer.endNode()
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item with the centered text "Noch keine Nachrichten." (no messages yet) and 30 dp
     * above and below it.
     */
    internal val `lambda$634452894`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            634452894,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C2068@90730L382:MessagesAndSupportView.kt#kc6nvs")
                // When the scope is the only thing recorded as changed, this test lets the
                // composer skip, because the scope's bits are masked out.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            634452894,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$634452894.<anonymous> (MessagesAndSupportView.kt:2068)"
                        )
                    }
                    val style = AppFont.INSTANCE.getSubheadline()
                    val secondaryLabel = AppThemeKt.getSecondaryLabel(Color.Companion)
                    val textAlign = TextAlign.Companion.getCenter_e0LSkKk()
                    // Full width with 30 dp of vertical padding matches the loading row above, so
                    // switching from loading to empty keeps the content at the same height.
                    TextKt.Text_Nvy7gAk(
                        "Noch keine Nachrichten.",
                        PaddingKt.`padding_VpY3zN4$default`(
                            SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                            0.0f,
                            Dp.constructor_impl(30.0f),
                            1,
                            null
                        ),
                        secondaryLabel,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        TextAlign.box_impl(textAlign),
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composer,
                        54,
                        0,
                        130040
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item that adds 20 dp of vertical space.
     */
    internal val `lambda$_555252320`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -555252320,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C2451@109721L30:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -555252320,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-555252320.<anonymous> (MessagesAndSupportView.kt:2451)"
                        )
                    }
                    // This spacer is 20 dp tall, against 22 or 24 dp for the other spacers in this
                    // object.
                    SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(20.0f)), composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item with the centered text "Keine Treffer" (no matches), with 28 dp of top
     * padding and none on the other sides.
     */
    internal val `lambda$1895669956`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1895669956,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C2454@109896L405:MessagesAndSupportView.kt#kc6nvs")
                // A skip keeps the last text node. A change of search result must replace this
                // item from outside for the text to disappear.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1895669956,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$1895669956.<anonymous> (MessagesAndSupportView.kt:2454)"
                        )
                    }
                    val style = AppFont.INSTANCE.getSubheadline()
                    val secondaryLabel = AppThemeKt.getSecondaryLabel(Color.Companion)
                    val textAlign = TextAlign.Companion.getCenter_e0LSkKk()
                    // The padding call sets only the top value, 28 dp, and the remaining sides are
                    // zero. Full width lets center alignment act across the row.
                    TextKt.Text_Nvy7gAk(
                        "Keine Treffer",
                        PaddingKt.`padding_qDBjuR0$default`(
                            SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null),
                            0.0f,
                            Dp.constructor_impl(28.0f),
                            0.0f,
                            0.0f,
                            13,
                            null
                        ),
                        secondaryLabel,
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        TextAlign.box_impl(textAlign),
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composer,
                        54,
                        0,
                        130040
                    )
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item that adds 24 dp of vertical space, after the no-match text in the list that
     * uses it.
     */
    internal val `lambda$_8859679`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -8859679,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C2471@111059L30:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -8859679,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-8859679.<anonymous> (MessagesAndSupportView.kt:2471)"
                        )
                    }
                    // The modifier is built on each run, and the result is equal each time.
                    SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(24.0f)), composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item for a search with no matches, shown larger than the text-only variant above.
     * A centered column holds a magnifying-glass symbol and "Keine Treffer", with wide side
     * margins.
     */
    internal val `lambda$_1080132260`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -1080132260,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C3291@146448L524:MessagesAndSupportView.kt#kc6nvs")
                // As in the other list items, only the force bit and bit 4 decide whether to run.
                // The LazyItemScope is never read.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -1080132260,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-1080132260.<anonymous> (MessagesAndSupportView.kt:3291)"
                        )
                    }
                    // Starts from full width and then pads 32 dp on the left and right and 48 dp
                    // on top, with zero at the bottom. The centered content therefore sits 48 dp
                    // below the item's top edge and at least 32 dp from each side.
                    val modifier = SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null)
                    val topPadding = Dp.constructor_impl(48.0f)
                    val paddedModifier = PaddingKt.`padding_qDBjuR0$default`(
                        modifier,
                        Dp.constructor_impl(32.0f),
                        topPadding,
                        Dp.constructor_impl(32.0f),
                        0.0f,
                        8,
                        null
                    )
                    val centerHorizontally = Alignment.Companion.getCenterHorizontally()
                    // spacedBy adds 10 dp between the symbol and the text. With two children that
                    // is a single gap.
                    val vertical: Arrangement.Vertical = Arrangement.INSTANCE.spacedBy_0680j_4(Dp.constructor_impl(10.0f))
                    // Column layout node
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        1341605231,
                        "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo"
                    )
                    val policy = ColumnKt.columnMeasurePolicy(vertical, centerHorizontally, composer, 54)
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -1159599143,
                        "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh"
                    )
                    val hashCode = ComposablesKt.getCurrentCompositeKeyHashCode(composer, 0).hashCode()
                    val currentCompositionLocalMap = composer.getCurrentCompositionLocalMap()
                    // The padded modifier, not the bare full-width one, is the chain that gets
                    // materialized and set on the node.
                    val materializedModifier = ComposedModifierKt.materializeModifier(composer, paddedModifier)
                    val constructor = ComposeUiNode.Companion.getConstructor()
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -553112988,
                        "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp"
                    )
                    if (composer.getApplier() !is Applier<*>) {
                        ComposablesKt.invalidApplier()
                    }
                    // The node is created on this item's first composition and reused after that.
                    // The updater below then writes only the values that changed.
                    composer.startReusableNode()
                    if (composer.getInserting()) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val updater = Updater.constructor_impl(composer)
                    Updater.set_impl_2(updater, policy, ComposeUiNode.Companion.getSetMeasurePolicy())
                    Updater.set_impl_2(
                        updater,
                        currentCompositionLocalMap,
                        ComposeUiNode.Companion.getSetResolvedCompositionLocals()
                    )
                    Updater.set_impl_2(updater, hashCode, ComposeUiNode.Companion.getSetCompositeKeyHash())
                    Updater.reconcile_impl(updater, ComposeUiNode.Companion.getApplyOnDeactivatedNodeAssertion())
                    Updater.set_impl_2(updater, materializedModifier, ComposeUiNode.Companion.getSetModifier())
                    ComposerKt.sourceInformationMarkerStart(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
                    val scope: ColumnScope = ColumnScopeInstance.INSTANCE
                    ComposerKt.sourceInformationMarkerStart(
                        composer,
                        -1416290555,
                        "C3298@146782L71,3299@146874L80:MessagesAndSupportView.kt#kc6nvs"
                    )
                    // The "magnifyingglass" symbol at 34 dp in the tertiary label color sits above
                    // the text.
                    SFSymbolsKt.SymbolIcon_1WOgKVk(
                        "magnifyingglass",
                        null,
                        Dp.constructor_impl(34.0f),
                        AppThemeKt.getTertiaryLabel(Color.Companion),
                        null,
                        null,
                        composer,
                        390,
                        50
                    )
                    val style = AppFont.INSTANCE.getSubheadline()
                    // "Keine Treffer" is a single line under the symbol and is centered by the
                    // column's horizontal alignment, so no TextAlign is set.
                    TextKt.Text_Nvy7gAk(
                        "Keine Treffer",
                        null,
                        AppThemeKt.getSecondaryLabel(Color.Companion),
                        null,
                        0L,
                        null,
                        null,
                        null,
                        0L,
                        null,
                        null,
                        0L,
                        0,
                        false,
                        0,
                        0,
                        null,
                        style,
                        composer,
                        6,
                        0,
                        131066
                    )
                    // Closes the two content markers and the node, and then the three wrapper
                    // markers, in reverse order of opening, as in the other column blocks.
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    composer.endNode()
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    ComposerKt.sourceInformationMarkerEnd(composer)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item with the header "Rückfragen" (queries).
     */
    internal val `lambda$830558419`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            830558419,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C3304@147078L58:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            830558419,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$830558419.<anonymous> (MessagesAndSupportView.kt:3304)"
                        )
                    }
                    // Header text only. Any styling comes from InsetGroupedSectionHeader.
                    InsetGroupedSectionHeader("Rückfragen", composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item with the header "Archiv" (archive).
     */
    internal val `lambda$2096629204`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            2096629204,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C3314@147616L60:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            2096629204,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$2096629204.<anonymous> (MessagesAndSupportView.kt:3314)"
                        )
                    }
                    // Emits the header and nothing else. There is no spacing or divider in this
                    // block.
                    InsetGroupedSectionHeader("Archiv", composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * A second "Chats" header item. The text matches the first one, but its key is different, so
     * each has its own group and the two cannot be mixed up by the composer.
     */
    internal val `lambda$_932267307`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            -932267307,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C3324@148154L34:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            -932267307,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$-932267307.<anonymous> (MessagesAndSupportView.kt:3324)"
                        )
                    }
                    // The same call as in the first "Chats" item, so both headers look identical.
                    InsetGroupedSectionHeader("Chats", composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * A second "Schicht" header item, separate from the first one and with its own key.
     */
    internal val `lambda$333803478`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            333803478,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C3334@148619L36:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            333803478,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$333803478.<anonymous> (MessagesAndSupportView.kt:3334)"
                        )
                    }
                    InsetGroupedSectionHeader("Schicht", composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * A second "Letzte Chats" header item with its own key.
     */
    internal val `lambda$1599874263`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            1599874263,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C3344@149140L41:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            1599874263,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$1599874263.<anonymous> (MessagesAndSupportView.kt:3344)"
                        )
                    }
                    InsetGroupedSectionHeader("Letzte Chats", composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * Lazy-list item that adds 24 dp of vertical space, in a separate instance from the other 24
     * dp spacers in this object.
     */
    internal val `lambda$172581121`: Function3<LazyItemScope, Composer, Int, Unit> =
        ComposableLambdaKt.composableLambdaInstance(
            172581121,
            false,
            { lazyItemScope: LazyItemScope, composer: Composer, changed: Int ->
                ComposerKt.sourceInformation(composer, "C3353@149611L30:MessagesAndSupportView.kt#kc6nvs")
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                            172581121,
                            changed,
                            -1,
                            "ch.dranera.taporder.ComposableSingletons\$MessagesAndSupportViewKt.lambda\$172581121.<anonymous> (MessagesAndSupportView.kt:3353)"
                        )
                    }
                    // The spacer is a fixed 24 dp tall. A skipped pass keeps it as it is.
                    SpacerKt.Spacer(SizeKt.height_3ABfNKs(Modifier.Companion, Dp.constructor_impl(24.0f)), composer, 6)
                    if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        ) as Function3<LazyItemScope, Composer, Int, Unit>
}
