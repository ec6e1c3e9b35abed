/*
 * Shows an exhibitor's products or documents as cards in a RecyclerView. The abstract adapter
 * inflates, themes and binds each card, and subclasses only say how to read an item's name and
 * image URL. Products supply their image URL. Documents always return null, so every document card
 * is bound with its image hidden.
 */
package io.aida.plato.exhibitor

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import io.aida.plato.Level
import io.aida.plato.app.R
import io.aida.plato.base.BaseViewHolder
import io.aida.plato.base.ThemeHelper
import io.aida.plato.models.Document
import io.aida.plato.models.Documents
import io.aida.plato.models.ModelList
import io.aida.plato.models.Product
import io.aida.plato.models.ProductList
import io.aida.plato.utils.StringUtils

/** Cards of an exhibitor's list: each item's name under its image (hidden when it has none). */
abstract class ExhibitorItemAdapter<T>(private val context: Context, private val items: ModelList<T>, level: Level) :
    RecyclerView.Adapter<ExhibitorItemAdapter.Holder>() {
    /**
     * Built once per adapter and applied to each new holder's title, so binding a recycled holder
     * never themes it again.
     */
    private val theme = ThemeHelper(context, level)

    abstract fun name(item: T): String?
    abstract fun imageUrl(item: T): String?

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.exhibitor_item, parent, false)).also { theme.applyTextColors(listOf(it.title)) }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val url = imageUrl(items[position])
        holder.title.text = name(items[position])
        // Holders are recycled, so visibility is set on every bind; otherwise a card reused from
        // an item with an image would keep showing that image slot.
        holder.image.visibility = if (StringUtils.isPresent(url)) View.VISIBLE else View.GONE
        // Loads only for a present URL and shows the placeholder until the image arrives; a hidden
        // image view is left as it is, since it cannot be seen.
        if (StringUtils.isPresent(url)) Picasso.get().load(url).placeholder(R.drawable.image_loading_placeholder).into(holder.image)
    }

    class Holder(view: View) : BaseViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.image)
        val title: TextView = view.findViewById(R.id.title)
    }
}

class ProductAdapter(context: Context, products: ProductList, level: Level) : ExhibitorItemAdapter<Product>(context, products, level) {
    override fun name(item: Product) = item.name
    override fun imageUrl(item: Product) = item.imageUrl
}

class DocumentAdapter(context: Context, documents: Documents, level: Level) : ExhibitorItemAdapter<Document>(context, documents, level) {
    override fun name(item: Document) = item.name
    override fun imageUrl(item: Document): String? = null
}
