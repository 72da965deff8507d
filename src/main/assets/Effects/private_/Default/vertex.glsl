attribute vec4 a_position;
attribute vec2 a_texCoords;
uniform mat4 u_MMatrix;
uniform mat4 u_VMatrix;
uniform mat4 u_PMatrix;
uniform float rotateAngleX;
uniform float rotateAngleY;
uniform float rotateAngleZ;
varying vec2 v_texCoords;

void main() {
    // The media turned by its rotation (degrees): about Z in the view, a half turn about X or Y
    // flips it.
    float z = radians(rotateAngleZ);
    vec4 position = a_position;
    position.xy = mat2(cos(z), -sin(z), sin(z), cos(z)) * position.xy;
    position.x *= cos(radians(rotateAngleY));
    position.y *= cos(radians(rotateAngleX));
    gl_Position = u_PMatrix * u_VMatrix * u_MMatrix * position;
    v_texCoords = a_texCoords;
}
