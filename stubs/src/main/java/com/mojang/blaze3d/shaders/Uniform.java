// Stand-in for Mojang Blaze3D (Minecraft 1.20.1)'s com.mojang.blaze3d.shaders.Uniform (it can't be had here).
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

/** A shader uniform: keeps the values last set. */
public class Uniform {
    private final String name;
    private float[] values = new float[0];
    private Matrix4f matrix;

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public float[] values() {
        return this.values.clone();
    }

    public Matrix4f matrix() {
        return this.matrix;
    }

    /**
     * Each set stores a new array of its own length, where Minecraft writes into a fixed buffer
     * sized by the uniform's type.
     */
    public void set(float x) {
        this.values = new float[] {x};
    }

    public void m_5985_(float x) {
        set(x);
    }

    public void set(float x, float y) {
        this.values = new float[] {x, y};
    }

    public void m_7971_(float x, float y) {
        set(x, y);
    }

    public void set(float x, float y, float z) {
        this.values = new float[] {x, y, z};
    }

    public void m_5889_(float x, float y, float z) {
        set(x, y, z);
    }

    public void set(float x, float y, float z, float w) {
        this.values = new float[] {x, y, z, w};
    }

    public void m_5805_(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public void set(Matrix4f matrix) {
        this.matrix = new Matrix4f(matrix);
    }

    public void m_5679_(Matrix4f matrix) {
        set(matrix);
    }
}
