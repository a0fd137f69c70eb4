package com.selreria.rivera;

/**
 * Receives the outcome of a metadata lookup for one item and forwards it, together with that item,
 * to the owning screen.
 */
final class Audio374078$16 implements MetadataLoadTask.ItemCallback {
    final Audio374078 owner;
    final AudioItem item;

    Audio374078$16(Audio374078 this$0, AudioItem item) {
        owner = this$0;
        this.item = item;
    }

    @Override // com.selreria.rivera.MetadataLoadTask$ItemCallback
    public final void onResolved(ResolvedItem resolvedItem) {
        Audio374078.access$3300(owner, item, resolvedItem);
    }

    @Override // com.selreria.rivera.MetadataLoadTask$ItemCallback
    public final void onFailed(String s, int i) {
        // Only codes -3 and -1 keep the text, overwriting any earlier value; every other code is
        // ignored.
        switch(i) {
        default:
            return;
        case -3: 
        case -1: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
