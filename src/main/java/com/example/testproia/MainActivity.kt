/*
 * Builds the whole Compose interface around one GeminiViewModel, which MainApp obtains and passes
 * down to every screen. MainApp picks the layout from the screen width and keeps the selected tab
 * in local state. It shows either ChatView or AgendaProView, and its top bar lists
 * vm.availableModels as chips. Screens read agenda, messages, apiKey and selectedModel from the
 * view model and send each user action back through it. Composables themselves hold only
 * short-lived input, such as text fields and dialog visibility, and MainApp starts data loading
 * once, on first composition.
 */
package com.example.testproia

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ViewQuilt
import androidx.compose.material.icons.rounded.FlashOn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Activity entry point: it keeps no state of its own and only installs MainApp as its content.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MainApp()
        }
    }
}

@Composable
fun MainApp(vm: GeminiViewModel = viewModel()) {
    val context = LocalContext.current
    val config = LocalConfiguration.current
    // Wide screens get a side rail instead of a bottom bar
    val isTablet = config.screenWidthDp >= 600
    // Tab 0 is Chat and 1 is the repository. Starting at 1 opens the profile list first, and
    // because this is remember rather than rememberSaveable, recreating the activity returns to
    // it.
    var selectedTab by remember { mutableStateOf(1) }

    // Keyed on Unit, so loadData runs once when MainApp enters composition, not on every
    // recomposition. It runs again only if MainApp leaves and re-enters composition, as after
    // activity recreation.
    LaunchedEffect(Unit) { vm.loadData(context) }

    Row(Modifier.fillMaxSize()) {
        if (isTablet) {
            NavigationRail(
                containerColor = Color.Black.copy(alpha = 0.3f),
                modifier = Modifier.fillMaxHeight()
            ) {
                Spacer(Modifier.height(24.dp))
                // The rail and the bottom bar offer the same two tabs and write the same
                // selectedTab values, so a new tab must be added to both; only their labels
                // differ.
                NavigationRailItem(selectedTab == 0, { selectedTab = 0 }, { Icon(Icons.Default.Chat, null) }, label = { Text("Chat") })
                NavigationRailItem(selectedTab == 1, { selectedTab = 1 }, { Icon(Icons.Default.ViewQuilt, null) }, label = { Text("API Repo") })
            }
        }

        // The padding passed to the content lambda reserves room for the top and bottom bars;
        // applying it to the Box keeps either screen from drawing underneath them.
        Scaffold(
            topBar = {
                CenterAlignedTopAppBar(
                    title = { Text("TESTPROIA", fontWeight = FontWeight.Black, letterSpacing = 2.sp) },
                    actions = {
                        Row(modifier = Modifier.padding(end = 8.dp).horizontalScroll(rememberScrollState())) {
                            // One chip per available model, marked selected when its name equals
                            // selectedModel. The enclosing row scrolls horizontally, so any number
                            // of chips fits.
                            vm.availableModels.forEach { m ->
                                FilterChip(
                                    selected = vm.selectedModel.value == m.name,
                                    onClick = { vm.selectModel(m) },
                                    label = { Text(m.name.uppercase(), fontSize = 11.sp) },
                                    modifier = Modifier.padding(horizontal = 4.dp)
                                )
                            }
                        }
                    }
                )
            },
            bottomBar = {
                if (!isTablet) {
                    NavigationBar {
                        NavigationBarItem(selectedTab == 0, { selectedTab = 0 }, { Icon(Icons.Default.Chat, null) }, label = { Text("Chat") })
                        NavigationBarItem(selectedTab == 1, { selectedTab = 1 }, { Icon(Icons.Default.ViewQuilt, null) }, label = { Text("Repositorio") })
                    }
                }
            }
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Any tab value other than 0 shows the repository screen, so 1 is never tested
                // explicitly.
                if (selectedTab == 0) ChatView(vm) else AgendaProView(vm, isTablet)
            }
        }
    }
}

/**
 * Profile manager screen: a header with test-all and add buttons, the vm.agenda list, and an add
 * dialog. The dialog's form state is local to this composable.
 */
@Composable
fun AgendaProView(vm: GeminiViewModel, isTablet: Boolean) {
    val context = LocalContext.current
    // Dialog visibility and form fields live here rather than in the view model, so they reset
    // whenever this screen leaves composition, for example on switching to the Chat tab.
    var showAddDialog by remember { mutableStateOf(false) }
    var memo by remember { mutableStateOf("") }
    var key by remember { mutableStateOf("") }
    // Provider starts as "Gemini" and is not reset after saving, so the next dialog opens with the
    // last provider chosen.
    var provider by remember { mutableStateOf("Gemini") }

    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Gestor Adaptativo", Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Black)
            // Calls vm.testAllParallel directly, independent of the add dialog.
            IconButton(onClick = { vm.testAllParallel(context) }) { Icon(Icons.Rounded.FlashOn, null, tint = Color.Magenta) }
            Button(onClick = { showAddDialog = true }, shape = RoundedCornerShape(12.dp)) { Icon(Icons.Default.Add, null); Text("Añadir") }
        }

        Spacer(Modifier.height(16.dp))

        // Tablets use an adaptive grid with as many columns of at least 300 dp as fit, each
        // stretched equally. For example, 700 dp of available width gives two 350 dp columns.
        // Phones get a single list.
        if (isTablet) {
            LazyVerticalGrid(columns = GridCells.Adaptive(300.dp), modifier = Modifier.fillMaxSize()) {
                items(vm.agenda) { ProfileCard(it, vm, context) }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize()) {
                items(vm.agenda) { ProfileCard(it, vm, context) }
            }
        }
    }

    if (showAddDialog) {
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            title = { Text("Nueva Conexión") },
            text = {
                Column {
                    Row(horizontalArrangement = Arrangement.SpaceEvenly, modifier = Modifier.fillMaxWidth()) {
                        FilterChip(selected = provider == "Gemini", onClick = { provider = "Gemini" }, label = { Text("Gemini") }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFF0055FF)))
                        FilterChip(selected = provider == "OpenRouter", onClick = { provider = "OpenRouter" }, label = { Text("OpenRouter") }, colors = FilterChipDefaults.filterChipColors(selectedContainerColor = Color(0xFFFF6D00)))
                    }
                    OutlinedTextField(value = memo, onValueChange = { memo = it }, label = { Text("Nombre de Memo") }, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = key, onValueChange = { key = it }, label = { Text("API Key") }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                Button(onClick = {
                    if (memo.isNotBlank() && key.isNotBlank()) {
                        // Saving needs both memo and key to be non-blank. Otherwise the click does
                        // nothing and the dialog stays open with its input intact.
                        vm.addProfile(context, memo, key, provider)
                        // testAllParallel runs in the same click handler right after addProfile
                        // returns, so whatever addProfile does synchronously is finished first.
                        vm.testAllParallel(context)
                        showAddDialog = false
                        // Only memo and key are cleared; provider keeps its selection for the next
                        // entry.
                        memo = ""; key = ""
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Guardar y Probar") }
            }
        )
    }
}

/**
 * One agenda entry; clicking the card calls vm.loadProfile. The card is highlighted when vm.apiKey
 * equals this profile's key, so two profiles sharing a key both appear highlighted.
 */
@Composable
fun ProfileCard(profile: ApiProfile, vm: GeminiViewModel, context: Context) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(4.dp).clickable { vm.loadProfile(context, profile) },
        colors = CardDefaults.cardColors(containerColor = if (vm.apiKey.value == profile.key) Color.White.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.05f))
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(profile.memo, fontWeight = FontWeight.Bold)
                // Status text turns green whenever it contains "OK" anywhere, and gray otherwise.
                Text("${profile.provider} | ${profile.status}", color = if (profile.status.contains("OK")) Color.Green else Color.Gray, fontSize = 12.sp)
            }
            // Copies the profile's raw key to the system clipboard as plain text under the label
            // "key".
            IconButton(onClick = {
                val cb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("key", profile.key))
            }) { Icon(Icons.Default.ContentCopy, null) }
            // Deletion goes straight to the view model with no confirmation step.
            IconButton(onClick = { vm.deleteProfile(context, profile) }) { Icon(Icons.Default.Delete, null) }
        }
    }
}

/**
 * Chat screen. The model selector sits at the top, and the vm.messages list takes all leftover
 * height through weight(1f). The input row is at the bottom.
 */
@Composable
fun ChatView(vm: GeminiViewModel) {
    var text by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        ModelSelector(vm)
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // User messages align right on the primary color; every other role aligns left on a
            // transparent background.
            items(vm.messages) { msg ->
                Box(Modifier.fillMaxWidth(), contentAlignment = if (msg.isUser) Alignment.CenterEnd else Alignment.CenterStart) {
                    Surface(color = if (msg.isUser) MaterialTheme.colorScheme.primary else Color.Transparent, shape = RoundedCornerShape(16.dp), modifier = Modifier.padding(4.dp)) {
                        Text(text = msg.text, modifier = Modifier.padding(12.dp), softWrap = true)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextField(value = text, onValueChange = { text = it }, modifier = Modifier.weight(1f), placeholder = { Text("Escribe un mensaje...") })
            // Blank input is ignored. Otherwise the text goes to sendMessage and the field is
            // cleared right after that call returns.
            IconButton(onClick = { if (text.isNotBlank()) { vm.sendMessage(text); text = "" } }) { Icon(Icons.AutoMirrored.Filled.Send, null) }
        }
    }
}

/**
 * A chip showing the current selectedModel value. Tapping it opens a dropdown of
 * vm.availableModels, and picking one calls selectModel and closes the menu.
 */
@Composable
fun ModelSelector(vm: GeminiViewModel) {
    var exp by remember { mutableStateOf(false) }
    // selected is fixed to true, so the chip always looks active; it acts as the dropdown's anchor
    // rather than as a toggle.
    FilterChip(selected = true, onClick = { exp = true }, label = { Text(vm.selectedModel.value) })
    DropdownMenu(expanded = exp, onDismissRequest = { exp = false }) {
        vm.availableModels.forEach { m ->
            DropdownMenuItem(text = { Text(m.name) }, onClick = { vm.selectModel(m); exp = false })
        }
    }
}
