/*
 * Keeps a fixed ring of EhogramData slots that are allocated once and then overwritten in place.
 * AddNext copies into the slot at next_el and wraps to 0 at the end, so once the ring is full the
 * oldest entry is replaced. Until Resize runs, circ_array is null and every method returns without
 * effect.
 */
package com.syvador.velograph_ii;

public class EhogramCircleCollector {
    EhogramData[] circ_array;
    char[] zero_ehogram = new char[256];
    int next_el;

    EhogramCircleCollector(){
        next_el = 0;
    }

    public void Resize(int size_in){
        if (circ_array != null){
            // The same size keeps the existing slots and position; any other size drops them and
            // starts over at slot 0.
            if (circ_array.length == size_in) return;
            clear();
        }

        circ_array = new EhogramData[size_in];
        for (int i = 0; i < size_in; i++){
            circ_array[i] = new  EhogramData();
        }

        next_el = 0;
    }

    EhogramCircleCollector (int size_in){
        Resize(size_in);
    }

    public void AddNext(EhogramData ehodata_in){
        if (circ_array == null) return;
        circ_array[next_el].Copy(ehodata_in);
        next_el++;
        if (next_el >= circ_array.length) {
            next_el = 0;
        }
    }

    public void Reset(){
        if (circ_array == null) return;
        for (int i = 0; i < circ_array.length; i++){
            // Zeroes the first 256 chars of every slot's ehogram and leaves next_el where it is.
            System.arraycopy(zero_ehogram, 0, circ_array[i].ehogram, 0, 256);
        }
    }

    public void clear(){
        if (circ_array == null) return;

        for (int i = 0; i < circ_array.length; i++){
            circ_array[i].clear();
            circ_array[i] = null;
        }
        circ_array = null;
    }
}
