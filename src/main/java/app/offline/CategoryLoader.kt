package app.offline

import android.content.Context
import java.io.File

/** The downloaded covers of one offline library. */
class CategoryLoader(private val library: OfflineLibrary) {
    fun fileFor(url: String): File? =
        File(File(library.directory, "covers"), OfflineLibrary.sha256(url)).takeIf { it.isFile }

    companion object {
        /** One loader for every scope that has downloads. */
        @JvmStatic
        fun all(context: Context): List<CategoryLoader> =
            OfflineLibrary.root(context).listFiles { file -> file.isDirectory }.orEmpty()
                .map { CategoryLoader(OfflineLibrary(it)) }
    }
}
