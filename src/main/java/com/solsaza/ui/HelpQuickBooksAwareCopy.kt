/*
 * Produces help-article text that fits whether the QuickBooks export feature is on or off.
 * applyQuickBooksVisibility asks QuickBooksFeatureGate once per call. When the feature is on, the
 * list passes through unchanged; otherwise every article goes through stripQuickBooksFromArticle.
 * That extension picks by exact title: three known articles get whole replacement bodies from the
 * string builders below, and every other article has its text rewritten by word substitution. The
 * bodies are raw Markdown-style strings (bold with ** and • bullets) normalised by trimIndent, so
 * their indentation in this source does not reach the screen.
 */
package com.solsaza.ui

import com.solsaza.logic.export.QuickBooksFeatureGate
import com.solsaza.ui.screens.HelpArticle

/**
 * When QuickBooks is off, help articles that reference it are swapped for copy without
 * QuickBooks steps, and remaining mentions are replaced with generic accounting wording.
 */
object HelpQuickBooksAwareCopy {

    /**
     * Returns a list with the same size and order as the input. The gate is read on every call and
     * nothing is cached here, so callers must call again after the setting changes to get the
     * other wording. A list built earlier keeps the text it had.
     */
    fun applyQuickBooksVisibility(articles: List<HelpArticle>): List<HelpArticle> {
        // Feature on: the very same list instance is returned, with no copying, so articles keep
        // their original QuickBooks wording and tags.
        if (QuickBooksFeatureGate.isUserEnabled()) return articles
        // Feature off: each article is replaced by a rewritten copy; an empty input yields an
        // empty list.
        return articles.map { article -> article.stripQuickBooksFromArticle() }
    }

    /**
     * Builds a new HelpArticle through copy, so only content changes (and, for one title, tags)
     * while the other properties carry over from the receiver.
     */
    private fun HelpArticle.stripQuickBooksFromArticle(): HelpArticle {
        // Titles match exactly and case-sensitively; if an article's title is edited, it drops
        // into the else branch and only gets word substitution. In that branch the exact
        // "QuickBooks" is replaced first, then any remaining casing of "quickbooks" is caught by
        // the ignoreCase pass. Example: "Export to QuickBooks or QUICKBOOKS" becomes "Export to
        // accounting software or accounting". Swapping the two calls would turn "QuickBooks" into
        // "accounting" too, since the second pass also matches that spelling. Tags are left alone
        // except in the exports article, where any tag equal to "quickbooks" in any casing is
        // removed.
        return when (title) {
            "Finding your way around the app" -> copy(content = findingYourWayAroundBody())
            "Data files & backups" -> copy(content = dataFilesAndBackupsBody())
            "Protecting exports & sensitive data" -> copy(
                content = protectingExportsBody(),
                tags = tags.filterNot { it.equals("quickbooks", ignoreCase = true) },
            )
            else -> copy(
                content = content
                    .replace("QuickBooks", "accounting software")
                    .replace("quickbooks", "accounting", ignoreCase = true),
            )
        }
    }

    /**
     * Public, so other code can show this text directly. It names no QuickBooks steps, which is
     * why the exports article can take it whole. It covers the choice between password-protected
     * and plain exports, what each export format contains, and handling advice. Text returned here
     * is not passed through the word substitution, so any wording added to it is shown exactly as
     * written.
     */
    fun protectingExportsBody(): String =
        """
        **Why this matters**

        N78-Ops keeps everyday **quotes, clients, and money** in **private app storage**, where other apps normally cannot read them under standard Android rules. **Exports are different on purpose**: backups, CSV, accountant ZIPs, and shared tax snapshots are written so **you** (or your accountant) can open them **outside** the app—on a PC, in a spreadsheet, or through email.

        **Every export asks first:** **Password-protected** (recommended) or **plain**. That includes **Data & files** toolbar **backup** / **CSV**, **Save for accountant (ZIP)**, **Clients → Export spreadsheet…**, and **Insights → Share tax snapshot**. There is **no global** “always encrypt exports” toggle—each tap is its own decision. **Plain** paths show a **short risk reminder** before anything is written.

        **Password-protected** uses your **master password** from setup (step 2 · Lock your data)—the app does **not** ask for a separate export password each time. Encrypted portable **.zip** files and password-protected accountant **ZIP**s are safer in transit, but anyone who has **both** the file **and** your master password can read everything inside—protect that password like a key to your business.

        **What attackers usually do here**

        They rarely need to “break” strong encryption. Most of the time they try to **get the file**: malware with broad **storage access**, **someone watching your screen**, a file left in a **shared cloud folder**, email to the **wrong person**, or a **scam** (“IT support” asks you to upload a backup). Portable exports are **meant to be shared**, so this path is the **easiest way for business data to leak** compared with information that **never** leaves private app storage.

        **What N78-Ops does in software**

        • **Full backup** (Data & files → **Backup**, password-protected) saves a normal **.zip** you can open on a PC or Mac; inside is the encrypted snapshot N78-Ops uses for **Restore** (and **Import** + **Restore**). **Spreadsheet CSV** exports (**Data & files** → **CSV**, or **Clients → Export spreadsheet…**) are **not** restored by the app: they are for Excel or other tools; when password-protected they are a **.zip** with a plain **`README_N78-Ops_Export.txt`** (why **Windows** may skip a second password prompt) plus **`N78-Ops_ClientRegistry.csv`** protected with **ZipCrypto** so **Extract all** can ask the first time—**not** the same AES layout as **Save for accountant**. **Windows** often **caches the ZIP password** for that file until you sign out or restart; deleting extracted files and extracting again can look like “no password,” but the archive is still protected. After extract, open the **.csv** in Excel. If **Windows** shows **0x80004005** or refuses to **copy** the file, close Excel/Preview on any same-named file, **right‑click → Properties → Unblock** (when shown), or extract again to a new folder.
        • **Accountant ZIP** uses **AES-256** ZIP entry encryption when you pick password-protected (strongest common `.zip` password standard; use **7-Zip** or **WinZip** if a built-in unzip tool cannot open it), encrypted with your **master password**—choose plain only when you accept the risk.
        • While you confirm **password-protected** or **unencrypted** export choices, the screen is marked **no screenshots** and **hidden from recent-task previews** to reduce casual visual leaks.
        • Re-exporting the same **`ClientRegistry.csv`** path **replaces** that file on disk before writing again when you use the **unencrypted** Clients export.
        • Backup rules try to **exclude** known export locations from **Android cloud backup** where the OS honors them (the release build also uses **allowBackup="false"**).

        **Best practices for you**

        • Prefer **password-protected** exports; use **plain** only with a clear reason and trusted handling.
        • Use a **strong master password** at setup (and keep it in a **password manager**); do not email the password in the same message as the file.
        • **Verify the recipient** before sending; prefer **private** channels over mailing lists.
        • Avoid **public** cloud links; **revoke** sharing when the accountant is done.
        • On **shared tablets**, use a **separate user profile** or avoid exporting business data.
        • Keep **Android updated**; avoid sideloading untrusted APKs that may request **All files access**.
        • **Lock your device**; full-disk encryption is standard on modern phones—do not disable it.
        • Delete stale copies from **Downloads** or mail **Sent** when you no longer need them.

        **Related topics:** **Philosophy of resilience**, **Data files & backups**, **Data portability (CSV Export)**, **Manual Backups & JSON Snapshots**.
        """.trimIndent()

    /**
     * Private; reached only through the "Finding your way around the app" branch. The "Quick Book"
     * tip refers to the client-list calendar shortcut; because of its space, it would not match
     * either substitution even if it were passed through them.
     */
    private fun findingYourWayAroundBody(): String =
        """
        **Dashboard layout:** After the **N78-Ops** header, **Home** groups tools by **your plan** — **Work** is always present; **Finance & insights** and some **System** tiles only appear when your tier includes them. The **Show app map** hierarchy and the diagram below match **this install’s tier**. The footer shows **Tier** and **app version**; open **Show app map** to see the same version line at the bottom of the map.

        **The diagram** is a simplified map: think of **Home** / **dashboard** as the hub; spokes match shortcuts on **your** dashboard (on Basic there is no **Expenses** spoke). The picture also calls out **Sunday vs Monday** calendar headers and early **Settings** highlights.

        **Everyday use:**
        • Start from **Home**, open a tool, then **Back** (top left) retraces your steps.
        • **Home** jumps to the **dashboard** and refreshes your saved data — use it after saves or restores when you want a clean anchor.

        **Power tips:**
        • **Quick Book:** On the client list, tap the **calendar** icon on a row to open **Schedule** without the quote editor first. On the **Quotes** list, that shortcut can **focus the same quote** as a normal row tap.
        • **Quote ↔ profile:** On a quote, tap the **client’s name**. The app **saves**, opens the **profile**, and **Back** returns to the **same quote**.
        • **Draft vs sent:** A quote can have full line items but stay **Draft** until you **lock** it in the editor; then you can send it. Open **Clients** or **Quotes** to pick up where you left off.
        • **Today:** Open **Today** from the dashboard for **pipeline rows**, **jobs this calendar day**, and **next-step prompts** tied to each quote’s status.
        • **Data & backups** — on **Basic**, **Settings → Data & backups** (then **Import backup & restore** or the **Backup** card on that page); on **Pro or Premium**, **Settings → Secure → Data & files**. Backups, restore, and **Save for accountant (ZIP)** (when your tier includes it) — see **Data files & backups** below.

        **If something feels wrong:** Tell support **which screen you started from**, what you tapped, and whether you used **Back** or **Home**.
        """.trimIndent()

    /**
     * Public, like protectingExportsBody. Unlike the other bodies, it still names QuickBooks, in
     * the sentence telling the reader where to turn the export back on to get its files in the
     * accountant ZIP. Because the body is returned whole rather than substituted, that sentence
     * keeps its exact wording when the feature is off.
     */
    fun dataFilesAndBackupsBody(): String =
        """
        **Where to open Data & backups:** On **Basic**, **Settings** → **Data & backups** (hub tile), then use the **Backup** section at the top or **Import backup & restore** (there is no **Secure** section on Basic). On **Pro or Premium**, **Settings** → **Secure** → **Data & files**. Same Data manager screen either way. The screen explains the three toolbar actions: **Backup** (disk) writes a **full** portable **.json** or password-protected **.zip** snapshot into the **file list** on this screen (plus the usual internal backup row). **Import** (folder) copies a **.json** or **.zip** you can pick from **Downloads**, Drive, USB, or another saved location—N78-Ops does **not** read your inbox in place. If the backup **arrived by email**, open the message, **download or save** the attachment to the device (**forwarding the email to yourself** is fine), then **Import** that file so it appears in the list and tap **Restore**. **CSV** (download icon) writes a **client-registry spreadsheet**—**Restore never reads it**; use it in Excel or other apps only.

        Each run still asks **password-protected** or **plain** where that choice applies. Password-protected backups and exports use your **master password** from setup—no second password dialog. Encrypted portable backups land as **.zip** (standard ZIP; inside is a N78-Ops-only encrypted snapshot—**Restore** asks for that same master password); plain backup uses **.json**. Password-protected **CSV** from this screen is a **.zip** (timestamped name) holding **`N78-Ops_ClientRegistry.csv`** with **ZipCrypto** so **Windows** can ask for the password on extract (**Save for accountant** stays **AES** and may need **7-Zip**). Plain **CSV** uses **`N78_CSV_PORTABLE_* .csv`** (prefix follows the app’s portable export tag) in the internal **`solsaza`** folder.

        **Save for accountant (ZIP)** writes a **ZIP** to a folder **you pick** in the system save dialog (use the sidebar or **⋮** to switch from Downloads to **Documents**, etc.). You first choose **password-protected ZIP** or **plain ZIP** (with the usual **short reminder** on plain). Choose an **export period** (all time, year to date, last 90 days, or custom **yyyy-MM-dd** bounds) so quotes and expenses match what your accountant asked for. Password-protected ZIPs use **AES-256** entry encryption (strongest common `.zip` password layout; **7-Zip** or **WinZip** if a built-in PC unzip tool cannot open them). That protection is still **weaker overall** than data that stays inside the app’s secure store. Inside the ZIP: `quotes_accountant.csv` and a **standalone HTML** file per quote (expenses appear in the CSV). Turn **QuickBooks export** back on under **Settings → Data & backups** if you also need QuickBooks `.iif` and journal files in the pack. After a successful save, the app opens your phone’s **pick-an-app list** so you can email or upload the file.

        **Archive older data** (when available on your build) is **manual** and **not** automatic storage cleanup. Pick an inclusive **yyyy-MM-dd** cutoff; the preview shows how many quotes, expenses, and tasks would move. You choose **encrypted** (`.zip`) or **plain JSON** for that run, with the same **short reminder** on plain, then confirmations. After the file **writes successfully**, matching older rows are **removed from this device**. Keep the file somewhere safe. **Restore** from a normal backup still **replaces** all N78-Ops data on the device—**merging** a partial offload file back into existing data is **not** built in.

        On a **client profile**, **Private notes** can be shown as locked — follow **Tap to unlock secure notes** when it appears.

        For **why exports are sensitive** and **best practices**, read Help → **Protecting exports & sensitive data**.
        """.trimIndent()
}
