/*
 * Compose screens for a TV-style player: a splash, a sign-in form, a home menu of tiles and a
 * settings page with update-check and report-upload sections. The sign-in form reads the stored
 * server and username from Prefs and runs client.authenticate in a coroutine. It turns the result
 * into error text, or saves the credentials and calls onLoggedIn. Home and Settings send
 * navigation out through callbacks, while settings actions write Prefs directly. Each screen keeps
 * its own state in remembered mutable states, and the busy and checking flags ignore presses while
 * a request is running.
 */
package com.vellalix.player.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.vellalix.player.BuildConfig
import com.vellalix.player.R
import com.vellalix.player.data.AuthResult
import com.vellalix.player.data.Prefs
import com.vellalix.player.data.Telemetry
import com.vellalix.player.data.UpdateChecker
import com.vellalix.player.data.UpdateInfo
import com.vellalix.player.data.XtreamClient
import kotlinx.coroutines.launch

/**
 * A static splash with a centred logo and a spinner below it; it takes no parameters and holds no
 * state.
 */
@Composable
fun SplashScreen() {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.splash_logo),
            contentDescription = "VellaLix",
            modifier = Modifier.size(220.dp)
        )
        Spacer(Modifier.height(12.dp))
        // No progress value is given, so the indicator spins without end until the caller removes
        // this screen.
        CircularProgressIndicator(color = brandOrange)
    }
}

// ----- Login -----

@Composable
fun LoginScreen(
    prefs: Prefs,
    client: XtreamClient,
    initialMessage: String?,
    onLoggedIn: () -> Unit
) {
    // Server and username start from the saved prefs, so a returning user only has to type the
    // password. These remembers have no keys, so a later prefs change does not refresh the fields
    // while the screen stays composed.
    var server by remember { mutableStateOf(prefs.serverUrl) }
    var user by remember { mutableStateOf(prefs.username) }
    // The password always starts empty, and it is only written to prefs on the success branch of
    // the sign-in handler.
    var pass by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // The error is seeded with initialMessage, so the caller can show why the user landed here;
    // null shows nothing.
    var error by remember { mutableStateOf(initialMessage) }
    // statusLine holds secondary detail, either the NetworkError detail or an exception message.
    // progress is the text shown inside the button while busy, and authenticate's callback
    // overwrites it.
    var statusLine by remember { mutableStateOf<String?>(null) }
    var progress by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Give the username field initial focus.
    val userFocus = remember { FocusRequester() }
    // The key is Unit, so this runs once on first composition. requestFocus throws if the
    // requester is not yet attached to a node, and the catch swallows that.
    LaunchedEffect(Unit) {
        try { userFocus.requestFocus() } catch (_: Throwable) { /* field not composed yet */ }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The 620dp threshold is shared with HomeScreen. For example, a 540dp-tall window is
        // compact and a 720dp one is not.
        val compact = maxHeight < 620.dp                 // short screens: tighten spacing
        val topPad = if (compact) 12.dp else 40.dp
        val logoSize = if (compact) 64.dp else 120.dp
        val titleSize = if (compact) 25.sp else 28.sp
        val titleGap = if (compact) 4.dp else 8.dp
        val subSize = if (compact) 14.sp else 16.sp
        val gr1 = if (compact) 14.dp else 24.dp
        val gr2 = if (compact) 10.dp else 14.dp
        val gr3 = if (compact) 16.dp else 22.dp
        val btnH = if (compact) 50.dp else 54.dp
        // Rough height of the whole form, used to centre it vertically when there is room.
        val formHeight = topPad * 2 + logoSize + 48.dp + 20.dp + gr1 + 56.dp * 3 + gr2 * 2 + gr3 + btnH
        // For example, a 720dp non-compact window gives (720 − 564) / 2 = 78dp, and a 540dp
        // compact one gives 58dp. When the form is taller than the window the spacer is 0 and the
        // scroll state takes the overflow. The spacer adds to topPad, it does not replace it.
        val topSpacer = ((maxHeight - formHeight) / 2).coerceAtLeast(0.dp)
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 64.dp, vertical = topPad)
                .verticalScroll(scrollState),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
        Spacer(Modifier.height(topSpacer))
        Image(
            painter = painterResource(id = R.drawable.splash_logo),
            contentDescription = "VellaLix",
            modifier = Modifier.size(logoSize)
        )
        Text("Sign in to VellaLix", color = textWhite, fontSize = titleSize, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = titleGap, bottom = 4.dp))
        Text("Use the same username and password you were given for your subscription.",
            color = textDim, fontSize = subSize)
        Spacer(Modifier.height(gr1))

        val fieldColors = TextFieldDefaults.colors(
            focusedTextColor = textWhite, unfocusedTextColor = textWhite,
            focusedContainerColor = navyPanel, unfocusedContainerColor = navyPanel,
            cursorColor = brandOrangeHi,
            focusedIndicatorColor = brandOrange, unfocusedIndicatorColor = brandSky
        )

        // Trimming on every edit strips leading and trailing whitespace as it is typed, so a space
        // can only end up inside the value by pasting.
        OutlinedTextField(
            value = server,
            onValueChange = { server = it.trim() },
            label = { Text("Server address (leave as is)") },
            singleLine = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(0.55f).bringIntoViewOnFocus()
        )
        Spacer(Modifier.height(gr2))
        // Only this field is attached to userFocus, so it receives the initial focus request
        // above.
        OutlinedTextField(
            value = user,
            onValueChange = { user = it.trim() },
            label = { Text("Username") },
            singleLine = true,
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(0.55f).focusRequester(userFocus).bringIntoViewOnFocus()
        )
        Spacer(Modifier.height(gr2))
        // The password is not trimmed, so leading and trailing spaces count.
        OutlinedTextField(
            value = pass,
            onValueChange = { pass = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth(0.55f).bringIntoViewOnFocus()
        )
        Spacer(Modifier.height(gr3))

        val btnColors = ButtonDefaults.buttonColors(containerColor = brandOrange, contentColor = textWhite)
        val btnShape = RoundedCornerShape(10.dp)
        val btnModifier = Modifier.fillMaxWidth(0.55f).height(btnH).bringIntoViewOnFocus()
        // The handler stores a non-blank server before the attempt, even if sign-in then fails. A
        // blank entry keeps the old stored value, and prefs.save below reuses prefs.serverUrl, so
        // that old value is what gets saved. Clearing error, statusLine and progress first means
        // only the current attempt's messages show.
        Button(
            onClick = {
                if (busy) return@Button
                if (server.isNotBlank()) prefs.serverUrl = server
                busy = true; progress = null; error = null; statusLine = null
                scope.launch {
                    try {
                        // Shown until authenticate's progress callback replaces it.
                        progress = "Signing in\u2026"
                        // Steps through the panel's standard ports when the entered address misses.
                        val info = client.authenticate(user, pass) { progress = it }
                        // The status is empty unless the result is a Success with a user and
                        // status. An empty status matches neither the expired nor the disabled
                        // check.
                        val status = (info as? AuthResult.Success)?.user?.status.orEmpty()
                        // Failed and NetworkError are checked first; the status checks only ever
                        // see a Success. Any other result whose status is neither expired nor
                        // disabled reaches the else branch, which saves the credentials and signs
                        // in.
                        when {
                            info is AuthResult.Failed -> error = info.message
                            info is AuthResult.NetworkError -> { error = info.message; statusLine = info.detail }
                            // The comparison ignores case, so "EXPIRED" or "expired" both match.
                            status.equals("Expired", true) -> error = "This account has expired. Contact your reseller to renew."
                            status.equals("Disabled", true) -> error = "This account is disabled. Contact your reseller."
                            else -> { prefs.save(prefs.serverUrl, user, pass); onLoggedIn() }
                        }
                    } catch (t: Throwable) {
                        // Any throwable from authenticate or its callback ends up here. The
                        // message names the exception's simple class, e.g. SocketTimeoutException,
                        // and the raw message goes to statusLine, which shows nothing when it is
                        // null.
                        error = "Could not sign in (${t::class.java.simpleName}). Check your internet and try again."
                        statusLine = t.message
                    }
                    // This runs after either branch because the catch takes every throwable. That
                    // re-enables the button, and on success it runs after onLoggedIn has returned.
                    progress = null
                    busy = false
                }
            },
            modifier = btnModifier,
            shape = btnShape,
            colors = btnColors
        ) {
            // While busy the button shows a spinner plus the latest progress text; a null progress
            // shows the spinner alone.
            if (busy) {
                CircularProgressIndicator(Modifier.size(22.dp), color = textWhite, strokeWidth = 2.dp)
                progress?.let {
                    Spacer(Modifier.width(10.dp))
                    Text(it, fontSize = 16.sp)
                }
            } else {
                Text("Sign in", fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // The error and statusLine stack under the button, and both are cleared at the start of
        // each attempt.
        error?.let {
            Text(it, color = brandOrangeHi, fontSize = 16.sp,
                modifier = Modifier.padding(top = 18.dp).fillMaxWidth(0.7f))
        }
        statusLine?.let {
            Text(it, color = textDim, fontSize = 14.sp,
                modifier = Modifier.padding(top = 4.dp).fillMaxWidth(0.7f))
        }
        }
    }
}

// ----- Home menu -----

@Composable
fun HomeScreen(prefs: Prefs, onLiveTv: () -> Unit, onMovies: () -> Unit, onSeries: () -> Unit,
               onFavorites: () -> Unit, onSettings: () -> Unit) {
    // Give the Live TV tile initial focus.
    val firstTile = remember { FocusRequester() }
    // Runs once on first composition; a requester that is not yet attached throws, and the catch
    // ignores it.
    LaunchedEffect(Unit) { try { firstTile.requestFocus() } catch (_: Throwable) { /* not composed yet */ } }
    // On short screens, shrink padding, gaps and tiles.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Same 620dp threshold as the sign-in form; compact trims padding, gaps and tile height.
        val compact = maxHeight < 620.dp
        val pad = if (compact) 32.dp else 48.dp
        val gapA = if (compact) 24.dp else 40.dp
        val tileH = if (compact) 128.dp else 150.dp
        val tileGap = if (compact) 16.dp else 20.dp
        val hintGap = if (compact) 20.dp else 32.dp
        Column(Modifier.fillMaxSize().padding(pad)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.splash_logo), "VellaLix", Modifier.size(64.dp))
                Spacer(Modifier.width(16.dp))
                Column {
                    Text("VellaLix", color = textWhite, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    // The username is read from prefs at composition time and is not observed for
                    // changes.
                    Text("Signed in as ${prefs.username}", color = textDim, fontSize = 15.sp)
                }
            }
            Spacer(Modifier.height(gapA))
            // spacedBy(20dp) is the horizontal gap inside a row; tileGap is the vertical gap
            // between the two rows.
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Only the Live TV tile carries the focus requester, so it is the one that gets
                // initial focus.
                HomeTile("Live TV", "TV guide & channels", Modifier.focusRequester(firstTile), h = tileH, onClick = onLiveTv)
                HomeTile("Movies", "Films on demand", Modifier, h = tileH, onClick = onMovies)
                HomeTile("Series", "Shows on demand", Modifier, h = tileH, onClick = onSeries)
            }
            Spacer(Modifier.height(tileGap))
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                HomeTile("Favorites", "Your saved channels", Modifier, h = tileH, onClick = onFavorites)
                HomeTile("Settings", "Account & app", Modifier, h = tileH, onClick = onSettings)
            }
            Spacer(Modifier.height(hintGap))
            HintBar("In a channel list, press \u2192 on a channel to favorite it.")
        }
    }
}

/**
 * A fixed 300dp-wide tile whose height comes from h. The caller's modifier is applied before the
 * size, so a focusRequester passed in stays on the same node. The content lambda's argument is not
 * used.
 */
@Composable
private fun HomeTile(title: String, subtitle: String, modifier: Modifier,
                     h: Dp = 150.dp, onClick: () -> Unit) {
    FocusableRow(
        modifier = modifier.width(300.dp).height(h),
        onClick = onClick
    ) { _ ->
        Column {
            Text(title, color = textWhite, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(subtitle, color = textDim, fontSize = 16.sp)
        }
    }
}

// ----- Settings -----

@Composable
fun SettingsScreen(prefs: Prefs, client: XtreamClient, onDiagnostics: () -> Unit, onSignOut: () -> Unit) {
    // Seeded once from prefs. Unlike the sign-in form, edits here are not trimmed until Save.
    var server by remember { mutableStateOf(prefs.serverUrl) }
    var msg by remember { mutableStateOf<String?>(null) }
    val serverFocus = remember { FocusRequester() }
    // Puts initial focus on the server field, once; failures to focus are ignored.
    LaunchedEffect(Unit) { try { serverFocus.requestFocus() } catch (_: Throwable) { /* not composed yet */ } }
    Column(Modifier.fillMaxSize().padding(48.dp).verticalScroll(rememberScrollState())) {
        ScreenTitle("Settings", "Account & app")
        Spacer(Modifier.height(28.dp))
        Text("Account", color = brandSky, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("Username: ${prefs.username}", color = textWhite, fontSize = 18.sp)
        Spacer(Modifier.height(20.dp))
        Text("Server address", color = brandSky, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("Already set for VellaLix \u2014 only change this if VellaLix support tells you to.", color = textDim, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        val fc = TextFieldDefaults.colors(
            focusedTextColor = textWhite, unfocusedTextColor = textWhite,
            focusedContainerColor = navyPanel, unfocusedContainerColor = navyPanel,
            cursorColor = brandOrangeHi,
            focusedIndicatorColor = brandOrange, unfocusedIndicatorColor = brandSky
        )
        OutlinedTextField(value = server, onValueChange = { server = it },
            modifier = Modifier.fillMaxWidth(0.6f).focusRequester(serverFocus).bringIntoViewOnFocus(),
            singleLine = true, colors = fc)
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            SettingsButton("Save server address") {
                // A blank entry is ignored and shows no message; otherwise the trimmed value is
                // stored and "Saved." appears.
                if (server.isNotBlank()) { prefs.serverUrl = server.trim(); msg = "Saved." }
            }
            // The cache is cleared at once on press; the message only tells the user when the data
            // comes back.
            SettingsButton("Refresh channel data") { client.clearCache(); msg = "Channel data cleared \u2014 it will reload next time you open Live TV." }
            // onSignOut is passed through unchanged; clearing credentials is left to the caller.
            SettingsButton("Sign out", onSignOut)
        }
        msg?.let { Text(it, color = brandOrangeHi, fontSize = 16.sp, modifier = Modifier.padding(top = 16.dp)) }
        Spacer(Modifier.height(24.dp))
        Text("App updates", color = brandSky, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("Updates are published at updates.example.", color = textDim, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        UpdateSection(prefs)
        Spacer(Modifier.height(24.dp))
        Text("Playback health & diagnostics", color = brandSky, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("The app reports playback health (buffering, errors, stream start times) to VellaLix so problems can be fixed \u2014 never your password or what you watch.", color = textDim, fontSize = 14.sp)
        Spacer(Modifier.height(8.dp))
        TelemetrySection(prefs)
        Spacer(Modifier.height(10.dp))
        SettingsButton("Open diagnostics", onDiagnostics)
        Spacer(Modifier.height(24.dp))
        Text("VellaLix Player v1.6.0", color = textDim, fontSize = 14.sp)
        HintBar("Back = Home")
    }
}

/**
 * A focusable row holding one label, used for every action on the settings page; onClick is
 * forwarded as is.
 */
@Composable
private fun SettingsButton(label: String, onClick: () -> Unit) {
    FocusableRow(onClick = onClick) { _ ->
        Text(label, color = textWhite, fontSize = 17.sp, fontWeight = FontWeight.Medium)
    }
}

// ----- App updates -----

@Composable
private fun UpdateSection(prefs: Prefs) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The field starts from the stored update URL and is written back to prefs only when a check
    // starts.
    var url by remember { mutableStateOf(prefs.updateUrl) }
    var status by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<UpdateInfo?>(null) }
    var checking by remember { mutableStateOf(false) }

    OutlinedTextField(
        value = url,
        onValueChange = { url = it },
        label = { Text("Update manifest URL (from the provider)") },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedTextColor = textWhite, unfocusedTextColor = textWhite,
            focusedContainerColor = navyPanel, unfocusedContainerColor = navyPanel,
            cursorColor = brandOrangeHi,
            focusedIndicatorColor = brandOrange, unfocusedIndicatorColor = brandSky),
        modifier = Modifier.fillMaxWidth(0.6f).bringIntoViewOnFocus()
    )
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        // The label switches while a check runs, and the guard drops presses until checking is
        // reset.
        SettingsButton(if (checking) "Checking…" else "Check for updates") {
            if (checking) return@SettingsButton
            // The URL is persisted before the request, whether or not the check then succeeds.
            prefs.updateUrl = url
            // Clearing info hides the Download button for the duration of the check.
            checking = true; status = null; info = null
            scope.launch {
                // State is handed over as setter lambdas, so the suspend function changes the
                // section's state only through them.
                checkForUpdates(ctx, prefs, { checking = it }, { info = it }, { status = it })
            }
        }
        // Download is only composed while a found update is held.
        if (info != null) {
            SettingsButton("Download update") {
                // Open the APK URL in whatever app handles it.
                try {
                    // info is read at click time; a malformed URL or no app to handle it lands in
                    // the catch below.
                    val uri = Uri.parse(info!!.apkUrl)
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an
                    // Activity.
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Throwable) { status = "Couldn't open the download link." }
            }
        }
    }
    status?.let {
        Text(it, color = brandOrangeHi, fontSize = 15.sp, modifier = Modifier.padding(top = 10.dp))
    }
}

/** Asks the update feed for a newer build; the outcome goes to the section's status line. */
private suspend fun checkForUpdates(
    ctx: Context,
    prefs: Prefs,
    setChecking: (Boolean) -> Unit,
    setInfo: (UpdateInfo?) -> Unit,
    setStatus: (String) -> Unit,
) {
    // check gives null both when the feed has nothing newer and when it can't be read.
    val found = UpdateChecker(ctx, prefs).check(BuildConfig.VERSION_CODE)
    // A null result leaves info null, so the Download button stays hidden.
    setInfo(found)
    setStatus(
        if (found != null) "Version ${found.versionName} is available."
        else "No newer version found (or the update feed couldn't be read)."
    )
    // Reset last, after the result and status are set, so the label flips back to "Check for
    // updates".
    setChecking(false)
}

// ----- Telemetry / heartbeat -----

@Composable
private fun TelemetrySection(prefs: Prefs) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The field edits a local copy; prefs only change when Save is pressed.
    var url by remember { mutableStateOf(prefs.telemetryUrl) }
    var status by remember { mutableStateOf<String?>(null) }

    OutlinedTextField(
        value = url,
        onValueChange = { url = it },
        label = { Text("Reports URL") },
        singleLine = true,
        colors = TextFieldDefaults.colors(
            focusedTextColor = textWhite, unfocusedTextColor = textWhite,
            focusedContainerColor = navyPanel, unfocusedContainerColor = navyPanel,
            cursorColor = brandOrangeHi,
            focusedIndicatorColor = brandOrange, unfocusedIndicatorColor = brandSky),
        modifier = Modifier.fillMaxWidth(0.6f).bringIntoViewOnFocus()
    )
    Spacer(Modifier.height(6.dp))
    // This shows effectiveTelemetryUrl rather than the typed text, with "(not set)" when it is
    // blank. Because the status changes on Save, the section recomposes and this line re-reads
    // prefs.
    Text(
        "Reports go to: ${prefs.effectiveTelemetryUrl().ifBlank { "(not set)" }}",
        color = textDim, fontSize = 13.sp
    )
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        SettingsButton("Save report URL") {
            // The raw text is stored without trimming or validation.
            prefs.telemetryUrl = url
            status = "Saved."
        }
        SettingsButton("Send reports now") {
            // There is no in-progress flag here, so each press launches its own upload. The send
            // uses the stored URL, not unsaved text in the field.
            status = "Sending…"
            scope.launch { sendTelemetry(ctx, prefs) { status = it } }
        }
    }
    status?.let {
        Text(it, color = brandOrangeHi, fontSize = 15.sp, modifier = Modifier.padding(top = 10.dp))
    }
}

/** Uploads the queued playback reports now and says how it went. */
private suspend fun sendTelemetry(ctx: Context, prefs: Prefs, setStatus: (String) -> Unit) {
    setStatus(
        when {
            // The blank check comes first, so flushQueue is never called without a destination.
            prefs.effectiveTelemetryUrl().isBlank() -> "No reports URL is set."
            // flushQueue's boolean decides the message; true means the upload reported success.
            Telemetry.flushQueue(ctx, prefs) -> "Reports sent."
            else -> "Couldn't send the reports; they stay queued and go with the next upload."
        }
    )
}
