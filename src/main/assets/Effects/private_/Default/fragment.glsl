#ifdef INPUT_IS_OES_TEXTURE
#extension GL_OES_EGL_image_external : require
#define SAMPLER samplerExternalOES
#else
#define SAMPLER sampler2D
#endif
precision mediump float;
uniform SAMPLER u_texture0;
uniform float u_texCroptLeft;
uniform float u_texCropTop;
uniform float u_texCropWidth;
uniform float u_texCropHeight;
varying vec2 v_texCoords;

void main() {
    // The valid part of the picture; without a crop (size 0) the whole of it.
    vec2 size = vec2(u_texCropWidth, u_texCropHeight);
    if (size.x == 0.0 || size.y == 0.0) {
        size = vec2(1.0);
    }
    gl_FragColor = texture2D(u_texture0, vec2(u_texCroptLeft, u_texCropTop) + v_texCoords * size);
}
