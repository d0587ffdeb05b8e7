package app.anime

/** One anime category (channel): id, display name, the category id sent back to the server, parent id or "". */
data class CategoryItem(val id: String, val name: String, val categoryId: String, val parentId: String)
